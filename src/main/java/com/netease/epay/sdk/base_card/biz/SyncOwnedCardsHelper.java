/*
 * Static helpers for cards found under the user's identity. getPresenterProvider reads the top
 * activity from FrameworkActivityManager. The list dialog parses the card JSON, lets the user pick
 * a card and opens the confirm dialog for it, passing both JSON strings on unchanged.
 */
package com.netease.epay.sdk.base_card.biz;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.util.FrameworkActivityManager;
import com.netease.epay.sdk.base.util.SdkGson;
import com.netease.epay.sdk.base_card.model.QuerySameIdentityBankCardsInfo;
import com.netease.epay.sdk.base_card.presenter.SyncOwnedCardsAuthPresenter;
import com.netease.epay.sdk.base_card.presenter.SyncOwnedCardsConfirmPresenter;
import com.netease.epay.sdk.base_card.ui.SyncOwnedCardsAuthDialogFragment;
import com.netease.epay.sdk.base_card.ui.SyncOwnedCardsConfirmDialogFragment;

/**
 * Adding a card that a bank holds under the user's identity: the page on top that adds cards
 * gives the dialogs their presenters; the card list lets the user pick another card.
 */
public class SyncOwnedCardsHelper {

    /** A page that adds cards and says what its sync-owned-cards dialogs do. */
    public interface IPresenterProvider {
        SyncOwnedCardsConfirmPresenter getPresenter(SyncOwnedCardsConfirmDialogFragment fragment);

        SyncOwnedCardsAuthPresenter getPresenter(SyncOwnedCardsAuthDialogFragment fragment);
    }

    public static IPresenterProvider getPresenterProvider() {
        Object top = FrameworkActivityManager.getInstance().currentActivity();
        // Null when the top activity does not implement the interface, so callers must check.
        return top instanceof IPresenterProvider ? (IPresenterProvider) top : null;
    }

    /** The cards to pick from; a pick shows its confirm dialog. */
    public static void showSyncOwnedCardsListDialog(FragmentActivity activity, String quickPayId, String identityInfoJson, String bankCardsInfoJson) {
        QuerySameIdentityBankCardsInfo info = SdkGson.getGson().fromJson(bankCardsInfoJson, QuerySameIdentityBankCardsInfo.class);
        String[] names = new String[info.bankCards.size()];
        // -1 leaves nothing preselected when no card matches quickPayId.
        int checked = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = info.bankCards.get(i).getRecommendCardName();
            // The card whose bankNo matches is preselected: with cards A and B and B's bankNo as
            // quickPayId, checked is 1.
            if (info.bankCards.get(i).bankNo.equals(quickPayId)) {
                checked = i;
            }
        }
        new AlertDialog.Builder(activity).setTitle("选择银行卡").setSingleChoiceItems(names, checked, (dialog, which) -> {
            // The list is dismissed before the confirm dialog opens, which gets false as its first
            // argument and the picked card's bankNo.
            dialog.dismiss();
            SyncOwnedCardsConfirmDialogFragment.newInstance(false, info.bankCards.get(which).bankNo, identityInfoJson, bankCardsInfoJson)
                    .show(activity.getSupportFragmentManager(), "syncOwnedCardsConfirm");
        }).show();
    }
}
