package com.netease.epay.sdk.base.util;

import android.util.Log;

import com.netease.epay.sdk.base.core.SdkConfig;

/**
 * Log of the payment module, on when {@link SdkConfig#isLogEnable}.
 */
public class LogUtil {
    private static final String TAG = "epaysdk";

    public static void v(String msg) {
        if (SdkConfig.isLogEnable) Log.v(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        if (SdkConfig.isLogEnable) Log.i(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (SdkConfig.isLogEnable) Log.d(TAG, tag + ": " + msg);
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(TAG, tag + ": " + msg, t);
    }
}
