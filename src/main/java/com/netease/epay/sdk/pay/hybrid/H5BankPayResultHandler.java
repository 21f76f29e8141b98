/*
 * Turns the bank page's result message into a BaseEvent and hands it to the running h5onlinebank
 * controller, which ends the flow.
 */
package com.netease.epay.sdk.pay.hybrid;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.hybrid.Hybrid;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.pay.H5OnLineBankController;

import org.json.JSONObject;

/**
 * "cyberBankPayResult": the bank's page tells the outcome of the online-bank payment
 * ({"retcode","retdesc"}, "000000" paid); it ends the h5onlinebank flow with it.
 */
public class H5BankPayResultHandler implements Hybrid.Handler {
    @Override
    public void handle(FragmentActivity activity, JSONObject data) {
        H5OnLineBankController controller = (H5OnLineBankController) ControllerRouter.getController("h5onlinebank");
        if (controller != null) {
            // A missing retcode falls back to FC1004; with no controller registered the message is
            // ignored.
            controller.deal(new BaseEvent(data.optString("retcode", "FC1004"), data.optString("retdesc", null), activity));
        }
    }
}
