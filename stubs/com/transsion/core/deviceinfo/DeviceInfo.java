/*
 * Stand-in for the maker's device-info library (not served here): reads the SIM operator from
 * the system property Android keeps it in.
 */
package com.transsion.core.deviceinfo;

import android.os.SystemProperties;

public class DeviceInfo {
    /** The SIM operator's MCC+MNC, or "" when there is none. */
    public static String getSimOperator() {
        return SystemProperties.get("gsm.sim.operator.numeric", "");
    }
}
