/*
 * Prepares identity confirmation: it fetches the account identity data, runs the set-password
 * flow, and then opens the confirmation screen. Only when that flow reports success is
 * ConfirmIDActivity started with the agreement address, the password, the risk-SMS flag and any
 * bound-phone details, after which this screen closes. Any failure, whether from the query or from
 * the password flow, is passed to the "confirmID" controller, whose deal closes this screen and
 * reports the result.
 */
package com.netease.epay.sdk.acid.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.acid.ConfirmIdController;
import com.netease.epay.sdk.acid.model.ConfirmIDMain;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.model.JsonBuilder;

public class PrepareActivity extends SdkActivity {

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        // The query starts as soon as the screen is created and shows no layout of its own.
        queryMain();
    }

    private void queryMain() {
        HttpClient.startRequest("account_identity_main.htm", new JsonBuilder().build(), false, PrepareActivity.this, new NetCallback<ConfirmIDMain>() {
            @Override
            public void success(FragmentActivity act, final ConfirmIDMain main) {
                ControllerCallback controllerCallback = new ControllerCallback() {
                    @Override
                    public void dealResult(ControllerResult result) {
                        // The callback fires once the setPwd flow ends; main is captured as final
                        // so the query result is still available at that point.
                        if (result.isSuccess) {
                            // optString yields an empty string if "psw" is absent, and that value
                            // becomes dwspDecode in the next screen.
                            String psw = result.otherParams.optString("psw");

                            Intent intent = new Intent(PrepareActivity.this, ConfirmIDActivity.class);
                            intent.putExtra("server_url", main.protocolAdd);
                            intent.putExtra("dwspDecode", psw);
                            intent.putExtra("hasValidRiskSms", main.hasValidRiskSms);
                            // Without userInfo the phone and hadProtect extras are left out, so
                            // the next screen shows an editable phone field and treats hadProtect
                            // as false.
                            if (main.userInfo != null) {
                                intent.putExtra("phone", main.userInfo.bindMobile);
                                intent.putExtra("hadProtect", main.userInfo.isBindMobile);
                            }

                            startActivity(intent);
                            // This screen finishes once the confirmation screen is started, so
                            // back from there does not return here.
                            finish();
                        } else {
                            // The password flow's own code and message are passed on unchanged.
                            ConfirmIdController controller = (ConfirmIdController) ControllerRouter.getController("confirmID");
                            if (controller != null) {
                                controller.deal(new BaseEvent(result.code, result.msg, PrepareActivity.this));
                            }
                        }
                    }
                };
                // 先走设置短密流程，拿到短密后进入实名确认页
                ControllerRouter.route("setPwd", PrepareActivity.this, ControllerJsonBuilder.getSetPwdJson(true, false), controllerCallback);

            }

            @Override
            public void onUnhandledFail(FragmentActivity act, NewBaseResponse resp) {
                // After the default failure handling, the server's retcode and retdesc end the
                // flow through the controller.
                super.onUnhandledFail(act, resp);
                ConfirmIdController controller = (ConfirmIdController) ControllerRouter.getController("confirmID");
                if (controller != null) {
                    controller.deal(new BaseEvent(resp.retcode, resp.retdesc, PrepareActivity.this));
                }
            }
        });
    }

}
