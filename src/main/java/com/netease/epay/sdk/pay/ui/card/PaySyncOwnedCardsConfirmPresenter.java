/*
 * Adjusts the base confirmation presenter for a payment: the order amount is always shown, the
 * button offers to add and pay in one step, and the added card's bankQuickPayId is handed to the
 * hosting activity.
 */
package com.netease.epay.sdk.pay.ui.card;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.model.Card;
import com.netease.epay.sdk.base_card.biz.IShortPwdConfig;
import com.netease.epay.sdk.base_card.presenter.SyncOwnedCardsConfirmPresenter;
import com.netease.epay.sdk.base_card.ui.SyncOwnedCardsConfirmDialogFragment;

/**
 * A card of the same identity added in a payment: the order amount shows, and the payment goes on
 * with the card as with one typed in.
 */
class PaySyncOwnedCardsConfirmPresenter extends SyncOwnedCardsConfirmPresenter {

    PaySyncOwnedCardsConfirmPresenter(SyncOwnedCardsConfirmDialogFragment fragment) {
        super(fragment);
    }

    @Override
    public boolean shouldShowOrderAmount() {
        return true;
    }

    @Override
    public String getBtnText() {
        return "添加并付款";
    }

    @Override
    protected void onCardAdded(FragmentActivity activity, Card card) {
        // Only activities that implement IShortPwdConfig receive the id through setShortPwd; with
        // any other activity, nothing more happens here.
        if (activity instanceof IShortPwdConfig) {
            ((IShortPwdConfig) activity).setShortPwd(card.getBankQuickPayId());
        }
    }
}
