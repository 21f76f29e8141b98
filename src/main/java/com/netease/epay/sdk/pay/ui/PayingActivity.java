/*
 * Shows a waiting screen while pay.htm is sent for the current pay flow, then ends the payment
 * with the outcome. The body carries the common fields, the order bizType, the bound card's
 * quickPayId, quickpay with no challenge, and the order and password-free terms from
 * PayController. Success and unhandled failures both go through end, which lets PayController.deal
 * close the pages and report.
 */
package com.netease.epay.sdk.pay.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.pay.PayController;
import com.netease.epay.sdk.pay.R;

import org.json.JSONObject;

/**
 * 支付中: pays the order with the card bound in this payment (pay.htm; the server pays an order
 * once, so an order already paid answers paid again) and ends the payment with the server's
 * answer.
 */
public class PayingActivity extends SdkActivity {

    public static void startActivity(FragmentActivity activity) {
        activity.startActivity(new Intent(activity, PayingActivity.class));
    }

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        setContentView(R.layout.epaysdk_actv_paying);
        PayController controller = (PayController) ControllerRouter.getController("pay");
        // Without a pay flow there is nothing to pay, so the screen closes at once.
        if (controller == null) {
            finish();
            return;
        }
        JSONObject json = new JsonBuilder().addBizType().build();
        // Written after addBizType's derived value, so the request names the order business.
        LogicUtil.jsonPut(json, "bizType", "order");
        LogicUtil.jsonPut(json, "quickPayId", controller.quickPayId);
        LogicUtil.jsonPut(json, "payMethod", "quickpay");
        LogicUtil.jsonPut(json, "challengeType", "none");
        PayController.addPasswordFreePayInfo(json);
        // Failures that HttpClient does not handle itself reach onUnhandledFail and end the
        // payment with the server's response.
        HttpClient.startRequest("pay.htm", json, true, this, new NetCallback<Object>() {
            @Override
            public void success(FragmentActivity activity, Object data) {
                // Any success counts as paid; the response data is not inspected.
                end(new BaseEvent("000000", "支付成功", PayingActivity.this));
            }

            @Override
            public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
                end(new BaseEvent(response, PayingActivity.this));
            }
        });
    }

    private void end(BaseEvent event) {
        // The controller is looked up again because it may have ended while the request ran;
        // without one, only this screen closes.
        PayController controller = (PayController) ControllerRouter.getController("pay");
        if (controller != null) {
            controller.deal(event);
        } else {
            finish();
        }
    }

    /** The payment is under way: back waits for its answer. */
    @Override
    public void back(android.view.View v) {
    }
}
