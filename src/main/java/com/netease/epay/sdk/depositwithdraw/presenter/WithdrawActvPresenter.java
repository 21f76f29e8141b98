/*
 * Withdraw variant of the home presenter. It also shows the fee and refuses amounts above
 * DWData.canWithdrawAmount. When the chosen card needs it, the full card number is asked for
 * before the password.
 */
package com.netease.epay.sdk.depositwithdraw.presenter;

import com.netease.epay.sdk.base.model.Card;
import com.netease.epay.sdk.base.util.ToastUtil;
import com.netease.epay.sdk.depositwithdraw.DepositWithdrawController;
import com.netease.epay.sdk.depositwithdraw.model.DWData;
import com.netease.epay.sdk.depositwithdraw.ui.DepositWithdrawActivity;

import java.math.BigDecimal;

/**
 * Withdraw home: the fee, at most the withdrawable amount, and the full number of a card whose
 * number the server asks for before the password.
 */
public class WithdrawActvPresenter extends BaseDepositWithdrawActvPresenter {

    public WithdrawActvPresenter(DepositWithdrawActivity activity) {
        super(activity);
    }

    @Override
    public void initView() {
        super.initView();
        activity.showWithDrawHandFee(DWData.home.withdrawHandFee);
    }

    @Override
    protected void nextWithAmount(BigDecimal amount) {
        // No limit applies when canWithdrawAmount is unset. With a limit of 100.00, for example,
        // 100 passes and 100.01 is refused.
        if (DWData.canWithdrawAmount != null && amount.compareTo(DWData.canWithdrawAmount) > 0) {
            ToastUtil.show(activity, "超出可提现金额");
            return;
        }
        Card card = Card.getSelectedCard(DepositWithdrawController.lastCheckIndex);
        // With no chosen card, or a card that does not need its full number, the password page
        // follows directly.
        if (card != null && card.needFullCardNo) {
            activity.showFillCardFragment();
        } else {
            showCurrentPayFragment(activity);
        }
    }
}
