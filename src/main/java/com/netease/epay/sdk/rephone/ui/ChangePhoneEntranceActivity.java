/*
 * Entry screen of the phone change flow, with two modes chosen by the "cbgCustom" extra. In the
 * custom mode it shows the bound number fetched through GetAccountInfoTk. Its button starts the
 * presenter when a number exists, and otherwise routes to the "card" controller and reports the
 * phone number that comes back as success. In the other mode the window gets a translucent status
 * bar, the presenter starts at once, and transparentPage returns true, so the customer service
 * dialog ends the flow.
 */
package com.netease.epay.sdk.rephone.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.netease.epay.sdk.base.error.ErrorConstant;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.model.AccountInfoDto;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.rephone.R;
import com.netease.epay.sdk.rephone.presenter.BindPhonePresenter;
import com.netease.epay.sdk.train.IReceiver;
import com.netease.epay.sdk.train.Train;
import com.netease.epay.sdk.train.common.GetAccountInfoTk;

import org.json.JSONObject;

/**
 * description: 修改手机号入口界面
 */
public class ChangePhoneEntranceActivity extends AbsChangePhoneActivity<BindPhonePresenter> implements View.OnClickListener {
    private TextView tvTips;
    private TextView btnNext;
    /**
     * Set only when the account query returns a non-empty mobile; its emptiness decides which path
     * the button takes.
     */
    private String muskPhoneNum;
    private static final String KEY_CBG_CUSTOM = "cbgCustom"; //cbg定制化
    /**
     * Read by transparentPage; true gives a page with visible content, whose dialog buttons do not
     * end the flow.
     */
    public boolean cbgCustom = false;

    private void createCbg() {
        setContentView(R.layout.epaysdk_actv_entrance_bind_phone);
        tvTips = (TextView) findViewById(R.id.epaysdk_tvBoundPhone);
        btnNext = (TextView) findViewById(R.id.epaysdk_btnChangeNumber);
        btnNext.setOnClickListener(this);
        Train.get(new GetAccountInfoTk()).of(this).exe(new IReceiver<AccountInfoDto>() {
            @Override
            protected boolean fall(NewBaseResponse response, OtherCase otherCase) {
                // A failed account query ends the whole flow with the server's code and message,
                // then falls back to the default failure handling.
                deal(new BaseEvent(response.retcode, response.retdesc));
                return super.fall(response, otherCase);
            }

            @Override
            protected void success(AccountInfoDto accountInfoDto) {
                // A null result or an empty mobile switches both the tip and the button to the
                // no-phone texts, leaving muskPhoneNum empty.
                if (accountInfoDto != null && !TextUtils.isEmpty(accountInfoDto.getMobile())) {
                    muskPhoneNum = accountInfoDto.getMobile();
                    tvTips.setText(getString(R.string.epaysdk_password_phone_bound_number, accountInfoDto.getMobile()));
                } else {
                    tvTips.setText(R.string.epaysdk_rephone_no_phone_tips);
                    btnNext.setText(R.string.epaysdk_rephone_no_phone_btn);
                }
            }
        });
    }

    public static void start(Context context, boolean cbgCustom) {
        Intent intent = new Intent(context, ChangePhoneEntranceActivity.class);
        intent.putExtra(KEY_CBG_CUSTOM, cbgCustom);
        context.startActivity(intent);
    }

    @Override
    public void back(View v) {
        super.back(v);
        deal(new BaseEvent(ErrorConstant.CUSTOM_CODE.USER_ABORT));
    }

    @Override
    public void onClick(View v) {
        if (v == btnNext) {
            // Without a bound number the user goes through the "card" controller instead of the
            // presenter.
            if (TextUtils.isEmpty(muskPhoneNum)) {
                ControllerRouter.route("card", this,
                        ControllerJsonBuilder.getCardJson(false, 3, null),
                        new ControllerCallback() {
                            @Override
                            public void dealResult(ControllerResult controllerResult) {
                                // Results that are not successful are ignored, so the user remains
                                // on this screen.
                                if (controllerResult.isSuccess) {
                                    JSONObject otherParams = controllerResult.otherParams;
                                    // optString returns an empty string when "mobilePhone" is
                                    // absent; only a missing otherParams gives null.
                                    String phone = otherParams != null
                                            ? otherParams.optString("mobilePhone") : null;
                                    // The phone reaches the controller as event.obj together with
                                    // the "000000" code.
                                    BaseEvent event = new BaseEvent("000000", null);
                                    event.obj = phone;
                                    deal(event);
                                }
                            }
                        });
            } else {
                presenter.startOperation("");
            }
        }
    }

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        if (this.getIntent() != null) {
            // The mode defaults to false when the extra is absent, which selects the translucent
            // mode.
            cbgCustom = getIntent().getBooleanExtra(KEY_CBG_CUSTOM, false);
        }
        if (cbgCustom) {
            createCbg();
        } else {
            Window window = this.getWindow();
            // The translucent status flag is applied only on API 23 and above.
            if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            // The presenter already exists here because createPresenter runs before
            // super.onCreate.
            presenter.startOperation("");
        }
    }

    @Override
    public boolean transparentPage() {
        return !cbgCustom;
    }
}
