/*
 * Sends pay.htm for a quick-pay card and, whatever the server answers, moves to PayingActivity and
 * closes the calling page. The caller's json is filled in place with payType, payMethod and the
 * pay controller's quickPayId, so the caller's object is changed.
 */
package com.netease.epay.sdk.pay.ui.card;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.pay.PayController;
import com.netease.epay.sdk.pay.ui.PayingActivity;

import org.json.JSONObject;

/**
 * Pays with the card bound in this payment (pay.htm as payType); the paying page then tells the
 * outcome.
 */
class SignRequest {

    static void sendPayRequest(final FragmentActivity activity, String payType, JSONObject json) {
        PayController controller = (PayController) ControllerRouter.getController("pay");
        LogicUtil.jsonPut(json, "payType", payType);
        LogicUtil.jsonPut(json, "payMethod", "quickpay");
        // With no pay controller alive, quickPayId is put as null.
        LogicUtil.jsonPut(json, "quickPayId", controller != null ? controller.quickPayId : null);
        HttpClient.startRequest("pay.htm", json, false, activity, new NetCallback<Object>() {
            @Override
            public void success(FragmentActivity act, Object data) {
                toPaying(activity);
            }

            @Override
            public void onUnhandledFail(FragmentActivity act, NewBaseResponse response) {
                // Unhandled failures also go to the paying page rather than staying here, so the
                // outcome is always left to that page.
                toPaying(activity);
            }
        });
    }

    private static void toPaying(FragmentActivity activity) {
        PayingActivity.startActivity(activity);
        // The captured activity is used, not the callback's act, so the page that started the
        // request is the one finished.
        activity.finish();
    }
}
