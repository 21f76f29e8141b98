/*
 * Checks the pay password, then sends close_risk.htm with the saved switchValue, and ends through
 * deal in every case. start routes to verifyPwd. A failure there ends the flow with its code; a
 * pass sends the request. The server's success and its unhandled failure both end in deal, which
 * answers by callback when one was given and calls exitSDK otherwise.
 */
package com.netease.epay.sdk.psw;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.model.JsonBuilder;

import org.json.JSONObject;

/**
 * Route "close_risk": the password-free switch. The pay password is checked (route verifyPwd),
 * then close_risk.htm sets the switch to switchValue (1 turns password-free pay off, 2 on).
 */
public class CloseRiskController extends BaseController {
    private final int switchValue;

    public CloseRiskController(JSONObject params, ControllerCallback callback) {
        super(params, callback);
        // optInt yields 0 when switchValue is absent, and that 0 is sent as is.
        switchValue = params.optInt("switchValue");
    }

    @Override
    public void start(Context context) {
        super.start(context);
        ControllerRouter.route("verifyPwd", context, ControllerJsonBuilder.getVerifyPwdJson(1, 2, null), result -> {
            if (!result.isSuccess) {
                deal(new BaseEvent(result.code, result.msg));
                return;
            }
            JSONObject json = new JsonBuilder().bus(getBus()).build();
            LogicUtil.jsonPut(json, "switchValue", switchValue);
            // A context that is not an activity gives null, and null is passed to startRequest.
            FragmentActivity act = context instanceof FragmentActivity ? (FragmentActivity) context : null;
            HttpClient.startRequest("close_risk.htm", json, false, act, new NetCallback<Object>() {
                @Override
                public void success(FragmentActivity activity, Object data) {
                    // "000000" is the success code that deal and the caller receive.
                    deal(new BaseEvent("000000", null));
                }

                @Override
                public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
                    // The base failure handling runs first; then the server's retcode and retdesc
                    // end the flow.
                    super.onUnhandledFail(activity, response);
                    deal(new BaseEvent(response.retcode, response.retdesc));
                }
            });
        });
    }

    @Override
    public void deal(BaseEvent event) {
        super.deal(event);
        // Without a callback from the caller, the SDK exits with the event; otherwise the result
        // goes back as a ControllerResult.
        if (callback == null) {
            exitSDK(event);
        } else {
            exitByCallBack(new ControllerResult(event.code, event.msg));
        }
    }
}
