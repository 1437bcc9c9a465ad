/*
 * Stand-in for the maker's analytics service (not rebuilt): init keeps what it was given.
 */
package com.transsion.ga;

import android.content.Context;

public class AthenaAnalytics {
    public static String channel;
    public static int appId;
    public static boolean debug;

    public static void init(Context context, String channel, int appId, boolean debug) {
        AthenaAnalytics.channel = channel;
        AthenaAnalytics.appId = appId;
        AthenaAnalytics.debug = debug;
    }
}
