/*
 * Static log sink: setSecondaryLocation stores the newest Android fix in a volatile field, and
 * each reportLocation call logs method, source and validity, adding the coordinates and that fix
 * only when UniSdkUtils.isDebug is set.
 */
package com.netease.ntunisdk.lbs;

import android.location.Location;

import com.netease.ntunisdk.base.UniSdkUtils;

/**
 * Writes each location answer of the LBS plug-in into the SDK log: where it came from, for which
 * method, and whether it was valid, beside the last Android fix (the secondary source).
 */
public class LocationReporter {
    private static final String TAG = "UniSDK LocationReporter";
    private static volatile Location sSecondary;

    public static void reportLocation(String source, String methodId, double longitude, double latitude, boolean valid) {
        // Read once into a local so one log line uses a single value even if another thread
        // replaces the fix meanwhile.
        Location secondary = sSecondary;
        UniSdkUtils.i(TAG, methodId + " from " + source + ": valid=" + valid
                + (UniSdkUtils.isDebug ? " log=" + longitude + " lat=" + latitude + " secondary=" + secondary : ""));
    }

    public static void setSecondaryLocation(Location location) {
        sSecondary = location;
    }
}
