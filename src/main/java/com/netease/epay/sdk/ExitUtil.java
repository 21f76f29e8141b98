package com.netease.epay.sdk;

/**
 * Ends the SDK with a failure code.
 */
public class ExitUtil {

    public static void failCallback(String code, String msg) {
        Constants.EXIT_CALLBACK.callback(code, msg);
    }
}
