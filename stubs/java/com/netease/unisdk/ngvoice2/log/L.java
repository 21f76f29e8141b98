package com.netease.unisdk.ngvoice2.log;

import android.util.Log;

/** Stand-in for the voice library's log switch: debug lines go to logcat only when it is on. */
public class L {
    private static boolean debug;

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }
}
