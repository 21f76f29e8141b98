/*
 * Puts the typed short password into a new JSON object under the key shortPayPwd and hands it to
 * the owning PayShortyFragment's onPay.
 */
package com.netease.epay.sdk.depositwithdraw.presenter;

import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.depositwithdraw.ui.PayShortyFragment;

import org.json.JSONObject;

/**
 * The six-digit short password goes with the withdraw.
 */
public class WithdrawPayShortyPresenter implements PayShortyFragment.IPayShortyPresenter {
    private final PayShortyFragment fragment;

    public WithdrawPayShortyPresenter(PayShortyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void maxLength(String pwd) {
        JSONObject kv = new JSONObject();
        LogicUtil.jsonPut(kv, "shortPayPwd", pwd);
        fragment.onPay(kv);
    }
}
