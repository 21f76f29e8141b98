/*
 * Runs the check the user picked by routing to another controller and continuing in its callback.
 * Both routes carry the flow's uuid. The face path skips the bound phone's SMS and goes straight
 * to the new-number page.
 */
package com.netease.epay.sdk.rephone.presenter;

import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.rephone.ui.BindNewPhoneActivity;
import com.netease.epay.sdk.rephone.ui.ChangePhoneActivity;
import com.netease.epay.sdk.rephone.ui.VerifyPhoneActivity;

import org.json.JSONObject;

/**
 * The way chosen: the face (route "face"), then the new phone; or the pay password (route
 * "verifyPwd"), then the SMS code to the bound phone. A failure other than the user's own leaving
 * is shown.
 */
public class ChooseChangePhonePresenter extends AbsPresenter<ChangePhoneActivity> {

    public ChooseChangePhonePresenter(ChangePhoneActivity activity) {
        super(activity);
    }

    public void startOperation(String checkType) {
        // The page and the uuid are captured now because the callbacks run later, after release()
        // may have cleared activity.
        final ChangePhoneActivity page = activity;
        final String uuid = uuid();
        if ("FACE_RECOGNITION".equals(checkType)) {
            JSONObject params = new JSONObject();
            LogicUtil.jsonPut(params, "scene", "modifyMobile");
            LogicUtil.jsonPut(params, "uuid", uuid);
            ControllerRouter.route("face", page, params, next(page, () -> BindNewPhoneActivity.start(page, uuid)));
        } else {
            // Every type other than FACE_RECOGNITION comes here, for example
            // SHORT_PAY_PASSWORD&MOBILE_SMS.
            ControllerRouter.route("verifyPwd", page, ControllerJsonBuilder.getVerifyPwdJson(1, 2, uuid), next(page, () -> {
                // The bound phone is read when the password passes, by which time the precheck may
                // have filled it in.
                String phone = controller() != null ? controller().verifyPhone : null;
                VerifyPhoneActivity.start(page, phone, uuid);
            }));
        }
    }

    private static ControllerCallback next(final ChangePhoneActivity page, final Runnable onSuccess) {
        return new ControllerCallback() {
            @Override
            public void dealResult(ControllerResult result) {
                if (result.isSuccess) {
                    onSuccess.run();
                } else if (!"FC0000".equals(result.code)) {
                    page.showToast(result.msg);
                }
            }
        };
    }
}
