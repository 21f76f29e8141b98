/*
 * Shows a grid password field and, once it is full, posts the password with the controller's uuid
 * to the controller's verifyUrl. A pass reports "000000" to VerifyPwdController, with this page as
 * the event's activity, so that deal can close it. Back and the close view send a user abort the
 * same way. Without a live controller, the page simply finishes.
 */
package com.netease.epay.sdk.psw;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.error.ErrorConstant;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.view.gridpwd.GridPasswordView;
import com.netease.epay.sdk.model.JsonBuilder;

import org.json.JSONObject;

/**
 * The page of the verifyPwd route: the sixth digit sends the password; a refusal shows the
 * server's message and clears the field for another try.
 */
public class VerifyPwdActivity extends SdkActivity {
    private GridPasswordView etPwd;

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        setContentView(R.layout.epaysdk_actv_verify_pwd);
        etPwd = findViewById(R.id.et_verify_pwd);
        etPwd.setOnPasswordChangedListener((maxlen, pwd) -> {
            // maxlen is true only once every cell is filled, so a request is sent only for a
            // complete password.
            if (maxlen) {
                verify(pwd);
            }
        });
        // The close view shares Back's path, so it also aborts the route.
        findViewById(R.id.tv_verify_pwd_close).setOnClickListener(this::back);
        etPwd.showKeyBoard();
    }

    private void verify(String pwd) {
        VerifyPwdController controller = VerifyPwdController.getInstance();
        // With no controller registered under verifyPwd there is nobody to report to, so the page
        // closes without a request.
        if (controller == null) {
            finish();
            return;
        }
        JSONObject json = new JsonBuilder().build();
        LogicUtil.jsonPut(json, "shortPayPwd", pwd);
        LogicUtil.jsonPut(json, "uuid", controller.uuid);
        HttpClient.startRequest(controller.verifyUrl, json, false, this, new NetCallback<Object>() {
            @Override
            public void success(FragmentActivity activity, Object data) {
                // The page itself goes into the event so that deal can finish it.
                controller.deal(new BaseEvent("000000", null, VerifyPwdActivity.this));
            }

            @Override
            public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
                super.onUnhandledFail(activity, response);
                // The base failure handling runs first. The cleared grid lets the user type again,
                // and completing it sends a new request.
                etPwd.clearPassword();
            }
        });
    }

    @Override
    public void back(View v) {
        VerifyPwdController controller = VerifyPwdController.getInstance();
        if (controller != null) {
            controller.deal(new BaseEvent(ErrorConstant.CUSTOM_CODE.USER_ABORT, this));
        } else {
            super.back(v);
        }
    }
}
