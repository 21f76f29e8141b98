/*
 * Ends the SDK with a failure code by one of two routes, chosen by whether extra data comes along.
 */
package com.netease.epay.sdk.base.core;

import com.netease.epay.sdk.Constants;
import com.netease.epay.sdk.controller.ControllerRouter;

import org.json.JSONObject;

/**
 * Ends the SDK with a failure code.
 */
public class SdkExitKeeper {

    /** extra: what the game needs to go on (e.g. the URL that it opens); its result carries it as otherParams. */
    public static void callExitFailed(String code, String msg, JSONObject extra) {
        // With extra, the exit goes through ControllerRouter.exit and not straight to the exit
        // callback.
        ControllerRouter.exit(code, msg, extra);
    }

    /**
     * Without extra, Constants.EXIT_CALLBACK hears the code and message directly, with no
     * ControllerRouter step.
     */
    public static void callExitFailed(String code, String msg) {
        Constants.EXIT_CALLBACK.callback(code, msg);
    }
}
