/*
 * Collects a six-digit password and hands it to the live SetPwdController; first holds the first
 * entry while a confirmation is pending. next checks the digits, then does one of three things:
 * stores the first entry, resets on a mismatch, or sends the final password in a "000000" event
 * whose obj is the password. Back sends a user-abort event instead.
 */
package com.netease.epay.sdk.psw;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.epay.sdk.base.error.ErrorConstant;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.util.ToastUtil;

/**
 * The page of the setPwd route: six digits, then the same six again when asked.
 */
public class SetPwdActivity extends SdkActivity {
    private TextView tvTitle;
    private EditText etPwd;
    private String first;

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        setContentView(R.layout.epaysdk_actv_set_pwd);
        tvTitle = findViewById(R.id.tv_pwd_title);
        etPwd = findViewById(R.id.et_pwd);
        findViewById(R.id.btn_pwd_next).setOnClickListener(v -> next());
    }

    private void next() {
        String pwd = etPwd.getText().toString();
        // Exactly six digits are accepted: "12345" or "12a456" only shows the toast and keeps the
        // field as typed.
        if (!pwd.matches("\\d{6}")) {
            ToastUtil.show(this, getString(R.string.epaysdk_pwd_six_digits));
            return;
        }
        SetPwdController controller = SetPwdController.getInstance();
        // The field is cleared for each accepted entry, so the second entry starts empty.
        etPwd.setText("");
        // Only the first entry of a round is held back, and only when the controller asks for
        // confirmation; the next entry goes to the comparison below.
        if (first == null && controller != null && controller.isNeedConfirm) {
            first = pwd;
            tvTitle.setText(R.string.epaysdk_pwd_again);
        } else if (first != null && !first.equals(pwd)) {
            first = null;
            tvTitle.setText(R.string.epaysdk_pwd_set);
            ToastUtil.show(this, getString(R.string.epaysdk_pwd_not_same));
        } else if (controller != null) {
            BaseEvent event = new BaseEvent("000000", null, this);
            event.obj = pwd;
            controller.deal(event);
        }
    }

    @Override
    public void back(View v) {
        SetPwdController controller = SetPwdController.getInstance();
        // Closing is left to the controller, whose deal finishes this page.
        if (controller != null) {
            controller.deal(new BaseEvent(ErrorConstant.CUSTOM_CODE.USER_ABORT, this));
        } else {
            super.back(v);
        }
    }
}
