/*
 * Deposit variant of the home presenter. It sets no upper limit, so any positive amount that
 * passed the base check goes straight to the password page.
 */
package com.netease.epay.sdk.depositwithdraw.presenter;

import com.netease.epay.sdk.depositwithdraw.ui.DepositWithdrawActivity;

import java.math.BigDecimal;

/**
 * Deposit home: any positive amount goes on to the password.
 */
public class DepositActvPresenter extends BaseDepositWithdrawActvPresenter {

    public DepositActvPresenter(DepositWithdrawActivity activity) {
        super(activity);
    }

    @Override
    protected void nextWithAmount(BigDecimal amount) {
        showCurrentPayFragment(activity);
    }
}
