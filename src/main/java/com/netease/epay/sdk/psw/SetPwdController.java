/*
 * start opens SetPwdActivity. The page finds this controller again through getInstance, which
 * looks up the "setPwd" route, and calls deal with the outcome. deal finishes the page and returns
 * the result to the caller, with the password in otherParams only on success.
 */
package com.netease.epay.sdk.psw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;

import org.json.JSONObject;

/**
 * Route "setPwd": a page takes a six-digit short password (twice when isNeedConfirm) and the
 * caller gets it in otherParams.psw.
 */
public class SetPwdController extends BaseController {
    final boolean isNeedConfirm;

    public SetPwdController(JSONObject params, ControllerCallback callback) {
        super(params, callback);
        // Confirmation is on unless the params set isNeedConfirm to false.
        isNeedConfirm = params.optBoolean("isNeedConfirm", true);
    }

    public static SetPwdController getInstance() {
        return (SetPwdController) ControllerRouter.getController("setPwd");
    }

    @Override
    public void start(Context context) {
        super.start(context);
        Intent intent = new Intent(context, SetPwdActivity.class);
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void deal(BaseEvent event) {
        super.deal(event);
        JSONObject other = new JSONObject();
        if (event.isSuccess) {
            // The password comes from event.obj, set by SetPwdActivity.
            LogicUtil.jsonPut(other, "psw", event.obj);
        }
        // The page is closed here, not by SetPwdActivity, whether the password was set or
        // abandoned; a page already finishing is left alone.
        if (event.activity != null && !event.activity.isFinishing()) {
            event.activity.finish();
        }
        exitByCallBack(new ControllerResult(event.code, event.msg, other, event.activity));
    }
}
