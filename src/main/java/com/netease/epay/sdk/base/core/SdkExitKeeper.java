package com.netease.epay.sdk.base.core;

import com.netease.epay.sdk.Constants;

/**
 * Ends the SDK with a failure code.
 */
public class SdkExitKeeper {

    public static void callExitFailed(String code, String msg) {
        Constants.EXIT_CALLBACK.callback(code, msg);
    }
}
