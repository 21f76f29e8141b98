/*
 * Shows and edits the account's pay settings. refresh fetches them into one PayManageInfo, and
 * every getter the page reads answers from that object. The update and set methods change only
 * this local copy, so the page reflects a change at once, and the next successful refresh
 * overwrites it with the server's state.
 */
package com.netease.epay.sdk.wallet.ui;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.model.JsonBuilder;

/**
 * 支付设置 of the wallet: the account's password, password-free, fingerprint and secure phone
 * settings as get_account_info.htm gives them, loaded when the page opens and when it is told to.
 */
public class WalletPayManagerActivity extends AbsManagerActivity {
    /**
     * Starts as an empty PayManageInfo, so before the first answer every flag reads false and the
     * phone and the self-help link read null.
     */
    private PayManageInfo info = new PayManageInfo();

    /** The account's pay settings. */
    public static class PayManageInfo {
        public String mobile;
        public boolean hasShortPwd;
        public boolean hasProtect;
        public boolean isFreePassProtect;
        public boolean isOpenFingerprintPay;
        public boolean isCanSetFingerprintPay;
        public String selfHelpUrl;
    }

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        super.onCreateSdkActivity(savedInstanceState);
        // Loads on every creation, including a re-creation after a restore.
        refresh();
    }

    @Override
    protected void refresh() {
        // Only success is handled here, so after a failure info keeps its earlier values.
        HttpClient.startRequest("get_account_info.htm", new JsonBuilder().build(), false, this, new NetCallback<PayManageInfo>() {
            @Override
            public void success(FragmentActivity activity, PayManageInfo data) {
                info = data;
                // info is replaced first, so the getters already answer with the new settings when
                // refreshViewState runs.
                refreshViewState();
            }
        });
    }

    @Override
    protected boolean hasProtect() {
        return info.hasProtect;
    }

    @Override
    protected boolean isFreePassProtect() {
        return info.isFreePassProtect;
    }

    @Override
    protected boolean hasShortPwd() {
        return info.hasShortPwd;
    }

    @Override
    protected boolean isOpenFingerprintPay() {
        return info.isOpenFingerprintPay;
    }

    @Override
    protected boolean isCanSetFingerprintPay() {
        return info.isCanSetFingerprintPay;
    }

    @Override
    protected String getMaskProtectPhone() {
        return info.mobile;
    }

    @Override
    protected boolean showSelfHelpEntrence() {
        // Both null and "" give false, and the phone entry below follows the same rule.
        return !TextUtils.isEmpty(info.selfHelpUrl);
    }

    @Override
    protected boolean showModifyPhoneEntrence() {
        return !TextUtils.isEmpty(info.mobile);
    }

    @Override
    protected String getSelfHelperUrl() {
        return info.selfHelpUrl;
    }

    @Override
    protected void updateIsOpenFingerprintPay(boolean isOpenFingerprintPay) {
        // This changes local state only; no request is sent here.
        info.isOpenFingerprintPay = isOpenFingerprintPay;
    }

    @Override
    protected void updateHasShortPwd(boolean hasShortPwd) {
        info.hasShortPwd = hasShortPwd;
    }

    @Override
    protected void setMaskProtectPhone(String maskPhone) {
        info.mobile = maskPhone;
    }
}
