/*
 * Tells which host app runs this code by comparing the context's package name with fixed names;
 * every check answers false for a null context.
 */
package com.netease.epay.sdk.base.util;

import android.content.Context;

/**
 * Which app hosts the SDK.
 */
public class AppUtils {
    private static final String EPAY_APP = "com.netease.epay";

    /** The payment company's own app, which waits for results of its pages. */
    public static boolean isEpayApp(Context context) {
        return context != null && EPAY_APP.equals(context.getPackageName());
    }

    /** The payment company's SDK, which this project is: whatever app embeds it. */
    public static boolean isEpaySDK(Context context) {
        // Only the null check is made, so any host app answers true.
        return context != null;
    }

    /** Apps that take the light device fingerprint: none but the payment app's lite build. */
    public static boolean isLiteTargetApp(Context context) {
        // Needs the exact package name with the lite suffix, so the plain payment app answers
        // false.
        return context != null && (EPAY_APP + ".lite").equals(context.getPackageName());
    }
}
