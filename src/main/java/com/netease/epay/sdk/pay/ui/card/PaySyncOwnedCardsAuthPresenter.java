/*
 * Keeps the base authorization presenter's behavior and only reports its enter and close events
 * under the "pay" category with the "syncOwnedCardsAuth" tag.
 */
package com.netease.epay.sdk.pay.ui.card;

import com.netease.epay.sdk.base.datacoll.EpayDaTrackUtil;
import com.netease.epay.sdk.base_card.presenter.SyncOwnedCardsAuthPresenter;
import com.netease.epay.sdk.base_card.ui.SyncOwnedCardsAuthDialogFragment;

/**
 * The authorization in a payment, tracked as the payment's.
 */
class PaySyncOwnedCardsAuthPresenter extends SyncOwnedCardsAuthPresenter {

    PaySyncOwnedCardsAuthPresenter(SyncOwnedCardsAuthDialogFragment fragment) {
        super(fragment);
    }

    @Override
    public void trackEnter() {
        EpayDaTrackUtil.trackEvent("pay", "syncOwnedCardsAuth", null, null, "enter", null);
    }

    @Override
    public void trackCloseClickEvent() {
        // The close-button event differs from the enter event only in its element and action
        // names.
        EpayDaTrackUtil.trackEvent("pay", "syncOwnedCardsAuth", null, "close", "click", null);
    }
}
