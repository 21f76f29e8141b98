/*
 * Thin wrappers over android.util.Log under the caller's tag, plus a connectivity check that never
 * throws.
 */
package com.netease.ntunisdk.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Log facade and small device checks of the game-SDK base.
 */
public class UniSdkUtils {
    /** Debug builds print stack traces and user positions. */
    public static boolean isDebug = false;

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /** True when the active network is connected; false without one or when it can't be read. */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network, as in airplane mode, gives null info and so false.
            return null != info && info.isConnected();
        } catch (Exception e) {
            // Any exception, including one from a null service, is logged and reported as no
            // network.
            e("UniSDK Utils", "isNetworkAvailable -> e: " + e);
            return false;
        }
    }
}
