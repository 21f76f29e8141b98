/*
 * Holds the payment module's exit hook, which by default passes an exit code and message to
 * ControllerRouter.exit.
 */
package com.netease.epay.sdk;

import com.netease.epay.sdk.controller.ControllerRouter;

/**
 * Shared constants of the payment module.
 */
public class Constants {

    public interface IExitCallback {
        void callback(String code, String msg);
    }

    /** Ends the SDK; the code reaches the callback that the game gave its route. */
    public static IExitCallback EXIT_CALLBACK = new IExitCallback() {
        @Override
        public void callback(String code, String msg) {
            ControllerRouter.exit(code, msg);
        }
    };
}
