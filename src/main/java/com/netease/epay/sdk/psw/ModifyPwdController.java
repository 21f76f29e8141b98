/*
 * Verifies the current password, then reuses ResetPwdController.setNewPwd with this controller.
 * The set-and-store steps therefore report their results to this deal, not to a resetPwd
 * controller's.
 */
package com.netease.epay.sdk.psw;

import android.content.Context;

import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.util.FrameworkActivityManager;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;

import org.json.JSONObject;

/**
 * Route "modifyPwd": the old password (route verifyPwd), then the new one as resetPwd takes it.
 */
public class ModifyPwdController extends BaseController {

    /** The page that started the flow; a kept page (pay settings) stays, and nobody is answered. */
    private Context starter;

    public ModifyPwdController(JSONObject params, ControllerCallback callback) {
        super(params, callback);
    }

    @Override
    public void start(Context context) {
        super.start(context);
        // Kept for deal, which asks FrameworkActivityManager whether this page is temporarily
        // kept.
        starter = context;
        ControllerRouter.route("verifyPwd", context, ControllerJsonBuilder.getVerifyPwdJson(1, 2, null), result -> {
            if (result.isSuccess) {
                ResetPwdController.setNewPwd(context, this);
            } else {
                deal(new BaseEvent(result.code, result.msg));
            }
        });
    }

    @Override
    public void deal(BaseEvent event) {
        super.deal(event);
        // exitSDK runs only when no callback was given and the starting page is not kept; in every
        // other case the result goes through exitByCallBack.
        if (callback == null && !FrameworkActivityManager.getInstance().isTempKeep(starter)) {
            exitSDK(event);
        } else {
            exitByCallBack(new ControllerResult(event.code, event.msg));
        }
    }
}
