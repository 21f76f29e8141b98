package com.netease.cc.org.webrtc;

import android.util.Log;

/**
 * Stand-in for the log facade of the CC WebRTC fork (outside code): plain android.util.Log calls.
 */
public class Logging {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
