/*
 * SMS verification screen for a phone number, started with "verifyPhone" and "uuid" extras. Both
 * extras must be non-empty; otherwise it reports "EP0023_P" and finishes without building any
 * views. It shows the formatted number. SendSmsButton calls back into sendSms, which asks the
 * presenter to send to that number. The done button submits the typed code with the phone and
 * uuid.
 */
package com.netease.epay.sdk.rephone.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.util.EditBindButtonUtil;
import com.netease.epay.sdk.base.util.ExceptionUtil;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.view.SendSmsButton;
import com.netease.epay.sdk.base.view.SmsErrorTextView;
import com.netease.epay.sdk.rephone.R;
import com.netease.epay.sdk.rephone.presenter.VerifyPhonePresenter;

/**
 * 换绑时手机验证页面
 */
public class VerifyPhoneActivity extends AbsChangePhoneActivity<VerifyPhonePresenter> implements View.OnClickListener, SendSmsButton.ISendSmsListener {
    private String uuid;
    private String phone; //要校验的手机号

    private TextView tvSmsSentTo;
    private SendSmsButton btnSendSms;
    private EditText edtInputSms;
    private Button btnOk;

    private void executeModifyAction(String code) {
        // Arguments go in this order: code, phone, uuid.
        presenter.startOperation(code, phone, uuid);
    }

    /**
     * Either field may be null when the extra is absent; onCreateSdkActivity checks both before
     * use.
     */
    private void extractParams() {
        Intent i = getIntent();
        phone = i.getStringExtra("verifyPhone");
        uuid = i.getStringExtra("uuid");
    }

    private void setupActions() {
        EditBindButtonUtil util = new EditBindButtonUtil(btnOk);
        util.addEditText(edtInputSms);

        btnSendSms.setListener(this);
        // Focuses the code field and opens the keyboard once the listeners are in place.
        LogicUtil.showSoftInput(edtInputSms);
    }

    private void setupViews() {
        tvSmsSentTo = (TextView) findViewById(R.id.epaysdk_tvPhoneNumber);

        btnSendSms = (SendSmsButton) findViewById(R.id.btn_send_sms); //发送短信按钮
        btnSendSms.sendSms(true);

        edtInputSms = (EditText) findViewById(R.id.et_input_sms);
        btnOk = (Button) findViewById(R.id.btn_done);
        btnOk.setOnClickListener(this);

        // The number is passed through LogicUtil.formatPhoneNumber before being placed into the
        // description string.
        tvSmsSentTo.setText(getString(R.string.epaysdk_password_phone_verify_new_phone_desc, LogicUtil.formatPhoneNumber(phone)));

        SmsErrorTextView tvSmsError = (SmsErrorTextView) findViewById(R.id.tv_receiving_sms_error);
        tvSmsError.setNoSmsType(5);
    }

    public static void start(Context context, String phone, String uuid) {
        Intent i = new Intent(context, VerifyPhoneActivity.class);
        i.putExtra("verifyPhone", phone);
        i.putExtra("uuid", uuid);
        context.startActivity(i);
    }

    @Override
    public void onClick(View view) {
        String code = edtInputSms.getText().toString();
        // Only emptiness is checked here; any other wrong code reaches the presenter as it is.
        if (!TextUtils.isEmpty(code)) {
            executeModifyAction(code);
        } else {
            showToast("请输入正确的验证码");
        }
    }

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        setContentView(R.layout.epaysdk_actv_phone_verification);

        extractParams();

        // setupViews and setupActions run only when both extras are present, since both phone and
        // uuid are needed later.
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(uuid)) {
            setupViews();
            setupActions();
        } else {
            ExceptionUtil.uploadSentry("EP0023_P");
            finish();
        }
    }

    @Override
    public void sendSms() {
        // The success callback does nothing here; all sending is delegated to the presenter with
        // the stored phone.
        presenter.sendSms(phone, new NetCallback() {
            @Override
            public void success(FragmentActivity fa, Object result) {
                //短信发送成功
            }
        });
    }
}
