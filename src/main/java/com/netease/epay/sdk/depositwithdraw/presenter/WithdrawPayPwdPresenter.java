/*
 * Puts the typed password into a new JSON object under the key payPwd and hands it to the owning
 * PayPwdFragment's onPay.
 */
package com.netease.epay.sdk.depositwithdraw.presenter;

import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.depositwithdraw.ui.PayPwdFragment;

import org.json.JSONObject;

/**
 * The pay password (MD5) goes with the request of the page.
 */
public class WithdrawPayPwdPresenter implements PayPwdFragment.IPayPwdPresenter {
    private final PayPwdFragment fragment;

    public WithdrawPayPwdPresenter(PayPwdFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void pay(String pwd) {
        // A fresh object is made on each call, so nothing from an earlier attempt is carried over.
        JSONObject kv = new JSONObject();
        LogicUtil.jsonPut(kv, "payPwd", pwd);
        fragment.onPay(kv);
    }
}
