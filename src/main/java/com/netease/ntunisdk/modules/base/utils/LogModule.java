/*
 * Thin static wrappers that pass tag and message to android.util.Log unchanged.
 */
package com.netease.ntunisdk.modules.base.utils;

import android.util.Log;

/**
 * Log facade of the SDK modules.
 */
public class LogModule {
    /**
     * None of these methods reads it; every level logs regardless.
     */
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
}
