/*
 * Collects name, ID number and phone for real-name confirmation and runs the server calls that
 * follow. The phone can arrive prefilled and locked through the intent, while the controller
 * supplies uuid and the button text. On next, once every field is filled, it either activates at
 * once when a valid risk SMS already exists, or requests an SMS code and shows the SMS fragment.
 * Activation sends name and ID encrypted, then on success sets the short payment password obtained
 * earlier, and then reports success through the controller, which finishes this screen.
 */
package com.netease.epay.sdk.acid.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.acid.ConfirmIdController;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.core.CoreData;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.util.AES;
import com.netease.epay.sdk.base.util.DigestUtil;
import com.netease.epay.sdk.base.util.ExceptionUtil;
import com.netease.epay.sdk.base.util.JumpUtil;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.SdkBase64;
import com.netease.epay.sdk.base.util.ToastUtil;
import com.netease.epay.sdk.base.view.ContentWithSpaceEditText;
import com.netease.epay.sdk.base.view.TipsView;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.datac.DATrackUtil;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.psw.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmIDActivity extends SdkActivity {
    private EditText edName;
    private ContentWithSpaceEditText edIdNum;
    private ContentWithSpaceEditText edPhoneNum;
    /**
     * Comes from the "phone" extra; when non-empty it fills the phone field and disables it.
     */
    private String phoneNum;
    private Button btnNext;
    /**
     * Agreement page address, passed through the "server_url" extra and opened when the agreement
     * text is tapped.
     */
    private String serverUrl;
    private TextView tvAgree;
    private String uuid;
    /**
     * Short payment password from the earlier password step; it is sent unchanged as shortPayPwd
     * after activation succeeds.
     */
    private String dwspDecode;
    /**
     * Taken from the "hadProtect" extra (default false) and only handed on to the SMS fragment.
     */
    private boolean hadProtect;
    private boolean hasValidRiskSms;// 是否已有有效的风控短信

    /**
     * Read from the controller; it labels the next button only when a valid risk SMS exists, and
     * it is otherwise passed to the SMS fragment.
     */
    private String btnString;

    /**
     * One listener serves both the agreement text and the next button, telling them apart by view
     * identity.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == tvAgree) {
                JumpUtil.gotoServePact(ConfirmIDActivity.this, "网易支付服务协议", serverUrl);
            } else if (v == btnNext) {

                // Fields are checked in order name, ID, phone, and the first empty one stops with
                // a toast. ID and phone are tested with spaces removed, so input made only of
                // spaces counts as empty.
                if (TextUtils.isEmpty(edName.getText().toString())) {
                    ToastUtil.show(ConfirmIDActivity.this, "请填写本人姓名");
                    return;
                }
                if (TextUtils.isEmpty(edIdNum.getTextWithoutSpace())) {
                    ToastUtil.show(ConfirmIDActivity.this, "请输入身份证号");
                    return;
                }
                if (TextUtils.isEmpty(edPhoneNum.getTextWithoutSpace())) {
                    ToastUtil.show(ConfirmIDActivity.this, "请输入手机号");
                    return;
                }
                DATrackUtil.trackEventWithBizType("nextButtonClicked", "threeFactor", "threeFactorCertificate", CoreData.biz.getEpayNetReqVal(false));

                //如果已有有效风控短信，直接进行实名认证
                if (hasValidRiskSms) {
                    realNameId();
                } else {//如果没有，需要在此请求风控短信，再进入短信输入界面
                    JSONObject jsonObject = new JsonBuilder().build();
                    // The phone is sent without the spacing the input view inserts.
                    LogicUtil.jsonPut(jsonObject, "phoneNo", edPhoneNum.getTextWithoutSpace());
                    HttpClient.startRequest("send_phone_auth_code.htm", jsonObject, false, ConfirmIDActivity.this, new NetCallback<Object>() {
                        @Override
                        public void success(FragmentActivity act, Object o) {
                            // The fragment is shown only after the code request succeeds. It
                            // receives the same space-free phone along with hadProtect and
                            // btnString.
                            LogicUtil.showFragmentInActivity(ConfirmIdSmsFragment.newInstance(edPhoneNum.getTextWithoutSpace(), hadProtect, btnString), ConfirmIDActivity.this);
                        }
                    });
                }
            }
        }
    };

    @Override
    public void back(View v) {
        DATrackUtil.trackEventWithBizType("backButtonClicked", "threeFactor", "threeFactorCertificate", CoreData.biz.getEpayNetReqVal(false));
        // The user-cancel code FC0000 goes to the controller after the base back handling, and the
        // controller then finishes this activity unless it is already finishing.
        super.back(v);
        exitController(new BaseEvent("FC0000", "用户手动退出该业务", ConfirmIDActivity.this));
    }

    /**
     * If no controller is registered under "confirmID", the event is dropped and nothing is
     * reported.
     */
    private void exitController(BaseEvent event) {
        ConfirmIdController controller = (ConfirmIdController) ControllerRouter.getController("confirmID");
        if (controller != null) {
            controller.deal(event);
        }
    }

    @Override
    protected boolean isTransparentStatusBar() {
        return false;
    }

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        setContentView(R.layout.epaysdk_actv_conf_id);
        View content = findViewById(android.R.id.content);
        if (content != null) {
            content.setBackgroundDrawable(getResources().getDrawable(R.drawable.epaysdk_actv_bg_withlogo));
            content.setContentDescription("epaysdk_bg|GradientDrawable");
        }
        edName = findViewById(R.id.etName);
        edIdNum = findViewById(R.id.etIdentity);
        edPhoneNum = findViewById(R.id.etPhone);
        btnNext = findViewById(R.id.btnNext);
        tvAgree = findViewById(R.id.tvAgreement);

        tvAgree.setOnClickListener(onClickListener);
        // Only the name and ID fields get the right-hand cleanup icon; the phone field does not.
        edIdNum.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.epaysdk_icon_cleanup, 0);
        edName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.epaysdk_icon_cleanup, 0);
        btnNext.setOnClickListener(onClickListener);

        // Both flags default to false, so a missing extra means no protection and no valid risk
        // SMS, and the code step then runs.
        if (getIntent() != null) {
            phoneNum = getIntent().getStringExtra("phone");
            serverUrl = getIntent().getStringExtra("server_url");
            dwspDecode = getIntent().getStringExtra("dwspDecode");
            hadProtect = getIntent().getBooleanExtra("hadProtect", false);
            hasValidRiskSms = getIntent().getBooleanExtra("hasValidRiskSms", false);
        }
        if (!TextUtils.isEmpty(phoneNum)) {
            edPhoneNum.setText(phoneNum);
            edPhoneNum.setEnabled(false);
        }
        TipsView tipsView = findViewById(R.id.ivTips);
        if (TextUtils.isEmpty(phoneNum)) {
            tipsView.setContent(getString(R.string.epaysdk_phone), getString(R.string.epaysdk_acid_phone_tips_nop));
        } else {
            // A non-empty CONFIRM_ID_KEY from the front config overrides the bundled tip text; if
            // the map or the key is missing, the string resource is used.
            String phoneTip = BaseData.frontConfigMap != null && !TextUtils.isEmpty(BaseData.frontConfigMap.CONFIRM_ID_KEY) ? BaseData.frontConfigMap.CONFIRM_ID_KEY : getString(R.string.epaysdk_acid_phone_tips_hasp);
            tipsView.setContent(getString(R.string.epaysdk_phone), phoneTip);
        }
        if (ConfirmIdController.getInstance() != null) {
            uuid = ConfirmIdController.getInstance().getUuid();
            btnString = ConfirmIdController.getInstance().getBtnString();
            // The custom label is applied only together with hasValidRiskSms, because only then
            // does this button start activation directly.
            if (!TextUtils.isEmpty(btnString) && hasValidRiskSms) {
                btnNext.setText(btnString);
            }
        }
        DATrackUtil.trackEventWithBizType("enter", "threeFactor", "threeFactorCertificate", CoreData.biz.getEpayNetReqVal(false));
    }

    /**
     * Runs two requests in sequence: real_name_activate.htm, then set_short_pay_pwd.htm from
     * inside its success callback. Both finish through exitController.
     */
    protected void realNameId() {
        JSONObject paramsJson = new JsonBuilder().addBizType().build();
        JSONObject confirmJson = new JSONObject();
        //加密姓名与身份证号
        try {
            // One key, derived from the top bus, encrypts both name and ID; each AES result is
            // Base64-encoded, and the phone is not part of this request.
            String key = DigestUtil.getAesKey(ControllerRouter.getTopBus());
            confirmJson.put("realNameEncrypt", SdkBase64.encode(AES.encode(edName.getText().toString(), key)));
            confirmJson.put("identityNoEncrypt", SdkBase64.encode(AES.encode(edIdNum.getTextWithoutSpace(), key)));
            paramsJson.put("activateInfo", confirmJson);
            paramsJson.put("uuid", uuid);
        } catch (JSONException e) {
            // A JSONException is only handed to ExceptionUtil, and the activation request below is
            // still sent.
            ExceptionUtil.handleException(e, "EP0601_P");
        }
        HttpClient.startRequest("real_name_activate.htm", paramsJson, false, ConfirmIDActivity.this, new NetCallback<Object>() {
                    @Override
                    public void success(FragmentActivity act, Object o) {
                        JSONObject setPayJson = new JsonBuilder().build();
                        LogicUtil.jsonPut(setPayJson, "shortPayPwd", dwspDecode);
                        // The encode factor comes from the same top bus used for the AES key
                        // above.
                        LogicUtil.jsonPut(setPayJson, "shortPwdEncodeFactor", LogicUtil.getFactor(ControllerRouter.getTopBus()));
                        HttpClient.startRequest("set_short_pay_pwd.htm", setPayJson, false, ConfirmIDActivity.this, new NetCallback<Object>() {
                            @Override
                            public void success(FragmentActivity act, Object o) {
                                exitController(new BaseEvent("000000", "", act));
                            }

                            @Override
                            public void onUnhandledFail(FragmentActivity act, NewBaseResponse newBaseResponse) {
                                super.onUnhandledFail(act, newBaseResponse);
                                // A failed password step runs the default failure handling and
                                // then still reports the same success code, 000000, as the success
                                // path.
                                exitController(new BaseEvent("000000", "", act));
                            }
                        });

                        // This success event is tracked right after the password request is
                        // started, without waiting for that request to finish.
                        DATrackUtil.trackOperationEvent("threeFactorResult", "threeFactor", "threeFactorCertificate", "success", null);

                    }

                    @Override
                    public boolean parseFailureBySelf(NewBaseResponse newBaseResponse) {
                        // The failure event carries retdesc when a response exists, otherwise
                        // null; the default handling of the failure stays with the superclass.
                        DATrackUtil.trackOperationEvent("threeFactorResult", "threeFactor", "threeFactorCertificate", "fail", newBaseResponse != null ? newBaseResponse.retdesc : null);
                        return super.parseFailureBySelf(newBaseResponse);
                    }
                }
        );
    }
}
