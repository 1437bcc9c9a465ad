/*
 * Stand-in for the maker's GSLB (server load-balancing) service (not rebuilt): init keeps the
 * hosts it was given.
 */
package com.transsion.gslb;

import android.content.Context;

public class GslbSdk {
    public static String[] hosts;

    public static void init(Context context, String[] hosts, Object listener) {
        GslbSdk.hosts = hosts;
    }
}
