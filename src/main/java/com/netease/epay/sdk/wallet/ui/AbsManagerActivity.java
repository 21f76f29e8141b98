/*
 * Abstract payment-management screen with rows for setting, forgetting or changing the pay
 * password, the no-password switch, the fingerprint-pay switch, secure-phone change and a
 * self-help link. Subclasses supply the account state through the abstract getters and store
 * changes through the update and set methods. Clicks route to named controllers through
 * ControllerRouter, and their callbacks update the checkboxes and labels. Two things mark the
 * screen for refresh: a local "card added" broadcast and starting the set/forget-password flow.
 * The next onResume then calls the subclass refresh(). Password flows change CoreData.biz, and
 * onDestroy resets it to BIZ_WALLET.
 */
package com.netease.epay.sdk.wallet.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.epay.sdk.base.core.CoreData;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.ui.TwoButtonMessageFragment;
import com.netease.epay.sdk.base.ui.WebViewActivity;
import com.netease.epay.sdk.base.util.FrameworkActivityManager;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.ToastUtil;
import com.netease.epay.sdk.base.util.UiUtil;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.finger.FingerController;
import com.netease.epay.sdk.model.BizType;
import com.netease.epay.sdk.util.WalletDATrackUtil;
import com.netease.epay.sdk.wallet.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class AbsManagerActivity extends SdkActivity implements View.OnClickListener {

    private CheckBox checkBoxGen, checkBoxFinger;
    private TextView tvSetPwd, tvModifySecurePhoneNo, tvMaskPhoneNo, tvHelpSelf;
    private View vDivierNoShortGone;
    private View vTextViewNoShortGone;
    private View vSetForgetPwd;
    private View vModifyPwd;
    private View vSwitchGen;
    private View vSwitchFinger;
    /**
     * Defaults to true when the intent lacks the extra.
     */
    private boolean showModifyPwdHint;
    /**
     * Set by the broadcast receiver and by onSetorForgetPwd, and consumed in onResume.
     */
    private boolean isNeedRefresh = false;

    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, because onCreateSdkActivity relies on it when deciding
        // whether to blank the hint.
        showModifyPwdHint = getIntent().getBooleanExtra("showModifyPwdHint", true);
        super.onCreate(savedInstanceState);
        // Paired with removeTempKeepActivityClass in onDestroy.
        FrameworkActivityManager.getInstance().setTempKeepActivityClass(this);
        IntentFilter intentFilter = new IntentFilter("com.netease.epay.sdk.add.card.suc");
        // Registered through the application context and unregistered through this activity.
        // LocalBroadcastManager.getInstance returns the same per-application manager either way.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(refreshReceiver, intentFilter);
    }

    protected boolean isTransparentStatusBar() {
        return false;
    }

    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        trackData("enter", null);
        setContentView(R.layout.epaysdk_actv_wallet_pay_manager);
        View content = findViewById(android.R.id.content);
        if (content != null) {
            content.setBackgroundDrawable(getResources().getDrawable(R.drawable.epaysdk_actv_bg_withlogo));
            content.setContentDescription("epaysdk_bg|GradientDrawable");
        }
        // tvSetPwd and vSetForgetPwd point to the same view (tv_forget_pwd). Likewise
        // vTextViewNoShortGone and vModifyPwd both point to tv_modify_pwd, so a label change and
        // its click handler act on one widget.
        tvSetPwd = (TextView) findViewById(R.id.tv_forget_pwd);
        vDivierNoShortGone = findViewById(R.id.v_divier1);
        vTextViewNoShortGone = findViewById(R.id.tv_modify_pwd);
        vSetForgetPwd = findViewById(R.id.tv_forget_pwd);
        tvModifySecurePhoneNo = findViewById(R.id.tvModifySecurePhoneNo);
        tvMaskPhoneNo = findViewById(R.id.tvMaskPhoneNo);
        tvHelpSelf = findViewById(R.id.tv_help_self);
        vModifyPwd = findViewById(R.id.tv_modify_pwd);
        vSwitchGen = findViewById(R.id.v_close_gen);
        vSwitchFinger = findViewById(R.id.v_switch_finger);
        // Only these four listeners are set here. The secure-phone and self-help listeners are
        // attached in refreshViewState, and only when those rows are shown.
        vSetForgetPwd.setOnClickListener(this);
        vModifyPwd.setOnClickListener(this);
        vSwitchGen.setOnClickListener(this);
        vSwitchFinger.setOnClickListener(this);
        if (!showModifyPwdHint) {
            TextView tvModifyPwdHint = findViewById(R.id.tvModifyPwdHint);
            // Blanking the hint while fixing its height at 12dp keeps a small gap instead of
            // removing the space entirely.
            tvModifyPwdHint.setText("");
            tvModifyPwdHint.setHeight(UiUtil.dp2px(this, 12));
        }

        refreshViewState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FrameworkActivityManager.getInstance().removeTempKeepActivityClass(this);
        // Password flows set biz to a password type, so it is restored to the wallet type when
        // this screen goes away.
        CoreData.biz = BizType.BIZ_WALLET;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isNeedRefresh) {
            // The flag is cleared before refresh(), so one broadcast or flow triggers a single
            // refresh.
            isNeedRefresh = false;
            refresh();
        }
    }

    /**
     * Rebuilds visibility and checkbox state from the abstract getters. It also assigns
     * checkBoxGen and checkBoxFinger, which onSwitchGen, onSwitchFinger and dealFingerResult later
     * dereference.
     */
    protected void refreshViewState() {
        if (showModifyPhoneEntrence()) {
            findViewById(R.id.flModifySecurePhoneNo).setVisibility(View.VISIBLE);
            tvMaskPhoneNo.setText(getMaskProtectPhone());
            tvModifySecurePhoneNo.setOnClickListener(this);
        } else {
            findViewById(R.id.flModifySecurePhoneNo).setVisibility(View.GONE);
        }

        //免密设置
        dealGenProtect(hasProtect());
        // findViewById returns null when the layout has no cb_gen_status view, so the check is
        // guarded.
        if (checkBoxGen != null) {
            checkBoxGen.setChecked(isFreePassProtect());
        }

        //支付密码设置
        dealHasShortpwd(hasShortPwd());

        // Looked up here rather than in onCreateSdkActivity, so it is set before dealFingerViews
        // uses it.
        checkBoxFinger = (CheckBox) findViewById(R.id.cb_finger_status);
        //指纹支付设置
        boolean isFingerVisible = FingerController.parseFingerStatus(this, isOpenFingerprintPay(), isCanSetFingerprintPay());
        dealFingerViews(isFingerVisible);

        if (showSelfHelpEntrence()) {
            findViewById(R.id.llHelpSelf).setVisibility(View.VISIBLE);
            tvHelpSelf.setOnClickListener(this);
        } else {
            findViewById(R.id.llHelpSelf).setVisibility(View.GONE);
        }

    }

    /**
     * Only makes the fingerprint rows visible. When isFingerVisible is false, they keep whatever
     * visibility the layout gives them.
     */
    private void dealFingerViews(boolean isFingerVisible) {
        if (isFingerVisible) {
            findViewById(R.id.fl_open_finger).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_open_finger_tips).setVisibility(View.VISIBLE);
            checkBoxFinger.setChecked(isOpenFingerprintPay());
        }
    }

    /**
     * Only sets the flag, so the refresh runs when this screen next resumes rather than while
     * another screen may be in front.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isNeedRefresh = true;

        }
    };

    /**
     * Like dealFingerViews, it only reveals the rows. When protection is absent they stay as laid
     * out.
     */
    private void dealGenProtect(boolean isGenProtected) {
        checkBoxGen = findViewById(R.id.cb_gen_status);
        if (isGenProtected) {
            findViewById(R.id.fl_close_gen).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_close_gen_tips).setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no password, the modify row and its divider are hidden and the shared label offers to
     * set a password. Otherwise both are shown and the label offers password recovery.
     */
    private void dealHasShortpwd(boolean hasShortpwd) {
        if (!hasShortpwd) {
            vDivierNoShortGone.setVisibility(View.GONE);
            vTextViewNoShortGone.setVisibility(View.GONE);
            tvSetPwd.setText("设置支付密码");
        } else {
            vDivierNoShortGone.setVisibility(View.VISIBLE);
            vTextViewNoShortGone.setVisibility(View.VISIBLE);
            tvSetPwd.setText("忘记支付密码");
        }
    }


    protected abstract boolean hasProtect();

    protected abstract boolean isFreePassProtect();


    protected abstract boolean hasShortPwd();

    protected abstract boolean isOpenFingerprintPay();

    protected abstract boolean isCanSetFingerprintPay();

    protected abstract String getMaskProtectPhone();

    protected abstract boolean showSelfHelpEntrence();

    protected abstract boolean showModifyPhoneEntrence();

    /**
     * Subclasses reload their state here. It runs from onResume only when isNeedRefresh was set.
     */
    protected abstract void refresh();

    @Override
    public void onClick(View view) {
        // Branches compare view identity. Because tvSetPwd is the same object as vSetForgetPwd,
        // that row always takes this first branch.
        if (view == vSetForgetPwd) {
            onSetorForgetPwd();
        } else if (view == vModifyPwd) {
            trackData("fmodifyPasswordClick", null);
            onModifyPwd();
        } else if (view == vSwitchGen) {
            onSwitchGen();
        } else if (view == vSwitchFinger) {
            onSwitchFinger();
        } else if (view == tvModifySecurePhoneNo) {
            trackData("modifyMobileClick", null);
            JSONObject params = new JSONObject();
            LogicUtil.jsonPut(params, "verifyPhone", getMaskProtectPhone());
            ControllerRouter.route("modifyPhone", this, params, new ControllerCallback() {
                @Override
                public void dealResult(ControllerResult result) {
                    // The routed flow's activity is finished whatever the outcome. The local phone
                    // is updated only on success with a String result, which is treated as the new
                    // masked phone and passed to the subclass before the label is re-read.
                    if (result.activity != null) {
                        result.activity.finish();
                    }
                    if (result.isSuccess) {
                        if (result.obj instanceof String) {
                            ToastUtil.show(AbsManagerActivity.this, R.string.epaysdk_modify_success);
                            setMaskProtectPhone((String) result.obj);
                            tvMaskPhoneNo.setText(getMaskProtectPhone());
                        }
                    }
                }
            });
        } else if (view == tvHelpSelf) {
            WebViewActivity.launch(this, getSelfHelperUrl());
        }
    }

    private void trackData(String tag, Map<String, String> values) {
        WalletDATrackUtil.trackCommonData(tag, "payManagement", "payManagement", values);
    }

    protected abstract String getSelfHelperUrl();

    protected abstract void updateIsOpenFingerprintPay(boolean isOpenFingerprintPay);

    /**
     * The checkbox still shows the current state when this runs. Checked means fingerprint pay is
     * on, so the user is asked to confirm turning it off. Unchecked starts the enable flow
     * directly.
     */
    private void onSwitchFinger() {
        String curStatus;
        final boolean isChecked = checkBoxFinger.isChecked();
        if (isChecked) {
            TwoButtonMessageFragment messageFragment = TwoButtonMessageFragment.getInstance(new TwoButtonMessageFragment.ITwoBtnFragCallback() {
                @Override
                public String getMsg() {
                    return "确定暂停使用指纹支付";
                }

                @Override
                public String getRight() {
                    return "暂停使用";
                }

                @Override
                public void rightClick() {
                    ControllerRouter.route("finger", AbsManagerActivity.this,
                            ControllerJsonBuilder.getFingerJson(2, false, null), new ControllerCallback() {
                                @Override
                                public void dealResult(ControllerResult result) {
                                    if (result.isSuccess) {
                                        dealFingerResult(false, null);
                                    } else {
                                        // A failed disable leaves fingerprint pay marked on and
                                        // shows the controller's message.
                                        dealFingerResult(true, result.msg);
                                    }
                                }
                            });
                }
            });
            messageFragment.show(getSupportFragmentManager(), "closeFinger_confirm");
            curStatus = "closeFingerPay";
        } else {
            ControllerRouter.route("finger", this,
                    ControllerJsonBuilder.getFingerJson(1, isCanSetFingerprintPay(), null), new ControllerCallback() {
                        @Override
                        public void dealResult(ControllerResult result) {
                            if (result.isSuccess) {
                                dealFingerResult(true, null);
                            } else if (!"FC0000".equals(result.code)) {
                                dealFingerResult(false, result.msg);
                            } else {
                                dealFingerResult(false, null);
                            }
                        }
                    });
            curStatus = "openFingerPay";
        }
        // The attempted action is tracked straight away, before the dialog is confirmed or the
        // controller answers.
        Map<String, String> values = new HashMap<>();
        values.put("state", curStatus);
        trackData("fingerPayClick", values);
    }

    /**
     * Clears all fragments, including the confirmation dialog, stores the new state through the
     * subclass and syncs the checkbox. A toast is shown only for a non-empty msg.
     */
    public void dealFingerResult(boolean isOpenFingerPay, String msg) {
        LogicUtil.clearAllFragments(this);
        updateIsOpenFingerprintPay(isOpenFingerPay);
        checkBoxFinger.setChecked(isOpenFingerPay);
        if (!TextUtils.isEmpty(msg))
            ToastUtil.show(this, msg);
    }

    protected abstract void updateHasShortPwd(boolean hasShortPwd);

    /**
     * Routed with no parameters and no callback, so this screen does not update from the result.
     */
    private void onModifyPwd() {
        CoreData.biz = BizType.BIZ_MODIFY_PWD;
        ControllerRouter.route("modifyPwd", this, null, null);
    }

    private void onSwitchGen() {
        // 1 is sent when the switch is currently on and 2 when it is off. Only a successful result
        // flips the checkbox, and a failure leaves it unchanged.
        int switchValue = checkBoxGen.isChecked() ? 1 : 2;
        ControllerRouter.route("close_risk", this,
                ControllerJsonBuilder.getCloseRiskJson(switchValue), new ControllerCallback() {
                    @Override
                    public void dealResult(ControllerResult result) {
                        if (result.isSuccess) {
                            checkBoxGen.setChecked(!checkBoxGen.isChecked());
                        }
                    }
                });
    }


    private void onSetorForgetPwd() {
        // Example: with no password, biz becomes BIZ_SET_PWD and the reset flow gets type 2. On
        // success the label switches to recovery mode and the subclass records that a password now
        // exists.
        if (hasShortPwd()) {
            CoreData.biz = BizType.BIZ_FORGET_PWD;
            trackData("findPasswordClick", null);
        } else {
            CoreData.biz = BizType.BIZ_SET_PWD;
            trackData("setPasswordClick", null);
        }
        ControllerRouter.route("resetPwd", AbsManagerActivity.this,
                ControllerJsonBuilder.getResetPwdJson(false, hasShortPwd() ? 1 : 2),
                new ControllerCallback() {
                    @Override
                    public void dealResult(ControllerResult result) {
                        if (result.isSuccess) {
                            dealHasShortpwd(true);
                            updateHasShortPwd(true);
                        }

                    }
                });
        // Set as soon as the flow is routed, whatever its result, so refresh() runs on the next
        // onResume.
        isNeedRefresh = true;
    }

    protected abstract void setMaskProtectPhone(String maskPhone);

}
