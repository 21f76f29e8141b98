/*
 * Shared presenter logic for the deposit and withdraw home screen. It fills the screen from
 * DWData.home and shows the card at DepositWithdrawController.lastCheckIndex. It moves that index
 * when a usable card is picked from the sheet. On Next it parses the amount, stores it in
 * BaseData.orderAmount and hands it to the subclass, whose password page later sends the request
 * with the stored amount and card.
 */
package com.netease.epay.sdk.depositwithdraw.presenter;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.model.Card;
import com.netease.epay.sdk.base.util.ToastUtil;
import com.netease.epay.sdk.depositwithdraw.DepositWithdrawController;
import com.netease.epay.sdk.depositwithdraw.model.DWData;
import com.netease.epay.sdk.depositwithdraw.model.DepositWithdrawHome;
import com.netease.epay.sdk.depositwithdraw.ui.DepositWithdrawActivity;
import com.netease.epay.sdk.depositwithdraw.ui.PayPwdFragment;
import com.netease.epay.sdk.depositwithdraw.ui.PayShortyFragment;

import java.math.BigDecimal;

/**
 * The home screen of deposit and withdraw: the home's texts, the chosen card, the card sheet, and
 * Next with a valid amount, which asks for the password.
 */
public abstract class BaseDepositWithdrawActvPresenter implements DepositWithdrawActivity.IWalletActvPresenter {
    protected final DepositWithdrawActivity activity;

    protected BaseDepositWithdrawActvPresenter(DepositWithdrawActivity activity) {
        this.activity = activity;
    }

    /** The short password page when the account has one, else the pay password page. */
    public static void showCurrentPayFragment(FragmentActivity activity) {
        // With no home loaded, the pay password page is used.
        if (DWData.home != null && DWData.home.hasShortPwd) {
            PayShortyFragment.getInstance().show(activity.getSupportFragmentManager(), "fragment_pay_shorty");
        } else {
            PayPwdFragment.getInstance().show(activity.getSupportFragmentManager(), "fragment_pay_pwd");
        }
    }

    /** What Next does once the amount is valid. */
    protected abstract void nextWithAmount(BigDecimal amount);

    @Override
    public void initView() {
        DepositWithdrawHome home = DWData.home;
        // Needs DWData.home set before the screen starts; the tip entry shows only when tipInfo is
        // non-empty.
        activity.initView(home.title, home.bottomTips, home.inputHint, !TextUtils.isEmpty(home.tipInfo), home.totalMoney, home.cardTip);
        showCard();
    }

    protected void showCard() {
        Card card = Card.getSelectedCard(DepositWithdrawController.lastCheckIndex);
        // A null card, as when nothing is chosen yet, shows the add-debit-card entry with empty
        // bank and tail texts.
        if (card == null) {
            activity.initViewWithCard("添加储蓄卡", "", "", null, null);
        } else {
            activity.initViewWithCard(Card.getCardDesFromCardType(card.cardType), card.bankName, "尾号" + card.cardNoTail, null, card.getIconUrl());
        }
    }

    @Override
    public void next(String amount) {
        BigDecimal value;
        try {
            // Text that is not a decimal number becomes null. Zero and negative values are refused
            // as well: "0" or "-5" show the toast, while "12.50" goes on.
            value = new BigDecimal(amount);
        } catch (NumberFormatException e) {
            value = null;
        }
        if (value == null || value.signum() <= 0) {
            ToastUtil.show(activity, "请输入正确的金额");
            return;
        }
        // Stored globally before the subclass checks; PayFragPresenter reads it back as the
        // request amount.
        BaseData.orderAmount = value;
        nextWithAmount(value);
    }

    @Override
    public void chooseCard() {
        activity.initSheet();
    }

    /** The position after the last card is the footer, which adds a card. */
    @Override
    public void cardListItemClick(int index) {
        activity.dismissActionSheet();
        // A null card at the index means the footer, which starts adding a card; a card that is
        // not usable is ignored and the sheet just closes.
        Card card = Card.getSelectedCard(index);
        if (card == null) {
            activity.addCard();
        } else if (card.isUsable) {
            DepositWithdrawController.lastCheckIndex = index;
            showCard();
        }
    }

    @Override
    public void tipClick() {
        activity.showOnlyMsgFragment(DWData.home.tipInfo);
    }
}
