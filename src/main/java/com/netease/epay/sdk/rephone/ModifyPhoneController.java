/*
 * Holds the state that the phone-change presenters reach through the router: verifyPhone comes
 * from the caller's params and uuid is set by the precheck. start opens the entrance page with
 * cbgCustom. deal is the single exit, and it closes the flow's pages before the result goes to the
 * caller.
 */
package com.netease.epay.sdk.rephone;

import android.content.Context;

import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.util.FrameworkActivityManager;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.rephone.ui.AbsChangePhoneActivity;
import com.netease.epay.sdk.rephone.ui.ChangePhoneEntranceActivity;

import org.json.JSONObject;

/**
 * 修改安全手机 (route "modifyPhone"): prove who one is, by the pay password and an SMS code to the
 * bound phone or by the face, then bind a new phone by its SMS code. The caller gets "000000" with
 * the new phone, masked, in obj; the pages of the flow close with its end.
 */
public class ModifyPhoneController extends BaseController {
    /** The bound phone, masked, as the caller or the server gives it. */
    public String verifyPhone;
    /**
     * Read once from params and false when absent; it is only passed on to the entrance page.
     */
    public final boolean cbgCustom;
    /** The flow's id at the server, from its precheck. */
    public String uuid;

    public ModifyPhoneController(JSONObject params, ControllerCallback callback) {
        super(params, callback);
        // The null fallback keeps verifyPhone null when the caller gives none, so
        // BindPhonePresenter can fill it with the server's mobile.
        verifyPhone = params.optString("verifyPhone", null);
        cbgCustom = params.optBoolean("cbgCustom");
    }

    @Override
    public void start(Context context) {
        super.start(context);
        ChangePhoneEntranceActivity.start(context, cbgCustom);
    }

    @Override
    public void deal(BaseEvent event) {
        super.deal(event);
        // The flow's pages are closed before the callback, so the caller resumes without them
        // above it.
        FrameworkActivityManager.getInstance().finishActivities(AbsChangePhoneActivity.class);
        exitByCallBack(new ControllerResult(event));
    }
}
