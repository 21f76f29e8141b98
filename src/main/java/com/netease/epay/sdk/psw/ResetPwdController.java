/*
 * Resets the short password in one of two orders, chosen by type: type 1 goes through verifySms
 * first, and any other type calls setNewPwd at once. setNewPwd is static and shared with
 * ModifyPwdController. It routes to setPwd, sends the password to reset_short_pay_pwd.htm, and
 * reports every outcome to the controller it was given, whose deal decides how the flow exits.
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
 * Route "resetPwd": type 1 (a password is set and forgotten) first checks an SMS code sent to the
 * safe phone (route verifySms); type 2 (none is set yet) goes straight on. Then the new password
 * is taken twice (route setPwd) and stored at reset_short_pay_pwd.htm.
 */
public class ResetPwdController extends BaseController {
    private final int type;

    public ResetPwdController(JSONObject params, ControllerCallback callback) {
        super(params, callback);
        // A missing type counts as 1, the SMS-checked path.
        type = params.optInt("type", 1);
    }

    @Override
    public void start(Context context) {
        super.start(context);
        // Any value other than 1, not only 2, skips the SMS step.
        if (type == 1) {
            ControllerRouter.route("verifySms", context, new JSONObject(), result -> {
                if (result.isSuccess) {
                    setNewPwd(context, this);
                } else {
                    deal(new BaseEvent(result.code, result.msg));
                }
            });
        } else {
            setNewPwd(context, this);
        }
    }

    /** The new password, taken twice, is stored for the account; the end goes to the controller. */
    static void setNewPwd(Context context, BaseController controller) {
        ControllerRouter.route("setPwd", context, ControllerJsonBuilder.getSetPwdJson(true, false), result -> {
            // An aborted or failed setPwd ends the flow with its code before any request is made.
            if (!result.isSuccess) {
                controller.deal(new BaseEvent(result.code, result.msg));
                return;
            }
            JSONObject json = new JsonBuilder().bus(controller.getBus()).build();
            // psw reaches this point from SetPwdController.deal, which puts it into otherParams on
            // success. The encode factor sent beside it is read from the same controller's bus.
            LogicUtil.jsonPut(json, "shortPayPwd", result.otherParams.optString("psw"));
            LogicUtil.jsonPut(json, "shortPwdEncodeFactor", LogicUtil.getFactor(controller.getBus()));
            // Only an activity context is handed to the request; any other context gives null.
            FragmentActivity act = context instanceof FragmentActivity ? (FragmentActivity) context : null;
            HttpClient.startRequest("reset_short_pay_pwd.htm", json, false, act, new NetCallback<Object>() {
                @Override
                public void success(FragmentActivity activity, Object data) {
                    // Success goes to the given controller as "000000", so a modify flow finishes
                    // in ModifyPwdController.deal.
                    controller.deal(new BaseEvent("000000", null));
                }

                @Override
                public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
                    super.onUnhandledFail(activity, response);
                    // The base failure handling runs first; then the server's code and message end
                    // the flow through the given controller.
                    controller.deal(new BaseEvent(response.retcode, response.retdesc));
                }
            });
        });
    }

    @Override
    public void deal(BaseEvent event) {
        super.deal(event);
        // With no callback the SDK exits with the event; otherwise the caller gets the code and
        // message.
        if (callback == null) {
            exitSDK(event);
        } else {
            exitByCallBack(new ControllerResult(event.code, event.msg));
        }
    }
}
