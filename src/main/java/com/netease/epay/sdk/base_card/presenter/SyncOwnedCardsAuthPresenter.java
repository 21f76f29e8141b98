/*
 * Backs the authorization dialog: it logs entering and closing, and on confirm asks the server for
 * the cards under the user's identity. The answer closes the dialog. If any card came back, it
 * opens the confirm dialog on the first one, handing over the identity and the whole answer as
 * JSON so that dialog can rebuild them from its arguments.
 */
package com.netease.epay.sdk.base_card.presenter;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.datacoll.EpayDaTrackUtil;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.util.SdkGson;
import com.netease.epay.sdk.base.util.ToastUtil;
import com.netease.epay.sdk.base_card.model.QuerySameIdentityBankCardsInfo;
import com.netease.epay.sdk.base_card.ui.SyncOwnedCardsAuthDialogFragment;
import com.netease.epay.sdk.base_card.ui.SyncOwnedCardsConfirmDialogFragment;
import com.netease.epay.sdk.model.JsonBuilder;

/**
 * The user lets the server look up the cards that banks hold under the identity
 * (query_same_identity_bank_cards.htm); the first of them is offered to add.
 */
public class SyncOwnedCardsAuthPresenter {
    protected final SyncOwnedCardsAuthDialogFragment fragment;

    public SyncOwnedCardsAuthPresenter(SyncOwnedCardsAuthDialogFragment fragment) {
        this.fragment = fragment;
    }

    public void trackEnter() {
        EpayDaTrackUtil.trackEvent("addCard", "syncOwnedCardsAuth", null, null, "enter", null);
    }

    public void trackCloseClickEvent() {
        EpayDaTrackUtil.trackEvent("addCard", "syncOwnedCardsAuth", null, "close", "click", null);
    }

    public void confirmAuth() {
        final FragmentActivity activity = fragment.getActivity();
        // The body holds only what JsonBuilder adds by default. The activity is read once, before
        // the call, and passed as the request's context.
        HttpClient.startRequest("query_same_identity_bank_cards.htm", new JsonBuilder().build(), false, activity,
                new NetCallback<QuerySameIdentityBankCardsInfo>() {
                    @Override
                    public void success(FragmentActivity act, QuerySameIdentityBankCardsInfo info) {
                        // The dialog closes whatever the answer, so an empty or missing list
                        // leaves only the toast on screen.
                        fragment.dismissAllowingStateLoss();
                        if (info.bankCards == null || info.bankCards.isEmpty()) {
                            ToastUtil.show(act, "未查到您名下可添加的银行卡");
                            return;
                        }
                        // The confirm dialog starts on the first card of the list, with the
                        // identity from this dialog's arguments and the full answer re-serialized
                        // to JSON.
                        SyncOwnedCardsConfirmDialogFragment.newInstance(true, info.bankCards.get(0).bankNo,
                                SdkGson.getGson().toJson(fragment.getIdentityInfoFromArgs()), SdkGson.getGson().toJson(info))
                                .show(act.getSupportFragmentManager(), "syncOwnedCardsConfirm");
                    }
                });
    }
}
