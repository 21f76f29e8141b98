/*
 * Holds the endpoint and uuid that VerifyPwdActivity reads through getInstance, and opens that
 * page on start. deal is the single exit: it finishes the page carried by the event, then either
 * leaves the SDK or answers the caller.
 */
package com.netease.epay.sdk.psw;

import android.content.Context;

import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.util.JumpUtil;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;

import org.json.JSONObject;

/**
 * Route "verifyPwd": a page takes the six-digit pay password, which the server checks at
 * validate_pwd.htm or at the endpoint given as verify_url_choose. The caller gets "000000" once it
 * passes, or FC0000 when the user leaves.
 */
public class VerifyPwdController extends BaseController {
    final String verifyUrl;
    final String uuid;

    public VerifyPwdController(JSONObject params, ControllerCallback callback) {
        super(params, callback);
        // verify_url_choose replaces the default endpoint whenever it is present; uuid stays null
        // when absent.
        verifyUrl = params.optString("verify_url_choose", "validate_pwd.htm");
        uuid = params.optString("uuid", null);
    }

    public static VerifyPwdController getInstance() {
        return (VerifyPwdController) ControllerRouter.getController("verifyPwd");
    }

    @Override
    public void start(Context context) {
        super.start(context);
        JumpUtil.go2Activity(context, VerifyPwdActivity.class, null);
    }

    @Override
    public void deal(BaseEvent event) {
        super.deal(event);
        // A page that is already finishing is not finished again.
        if (event.activity != null && !event.activity.isFinishing()) {
            event.activity.finish();
        }
        // With no callback the SDK exits with the event; otherwise the caller gets the code, the
        // message, no extra params, and the page.
        if (callback == null) {
            exitSDK(event);
        } else {
            exitByCallBack(new ControllerResult(event.code, event.msg, null, event.activity));
        }
    }
}
