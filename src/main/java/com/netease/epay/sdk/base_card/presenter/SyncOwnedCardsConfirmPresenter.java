/*
 * Drives the confirm dialog of a synced card. The constructor rebuilds the first-enter flag, the
 * picked card's bankNo, the identity and the server's card list from the dialog's arguments, so
 * the fragment must carry them before the presenter is made. The dialog asks it what to show and
 * whether an SMS is needed. sendSms fetches a code for the current card, and onConfirmClick binds
 * the card and hands it to the subclass's onCardAdded. Subclasses supply that step and may
 * override the display hooks.
 */
package com.netease.epay.sdk.base_card.presenter;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.model.Card;
import com.netease.epay.sdk.base.model.SignAgreementInfo;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.SdkGson;
import com.netease.epay.sdk.base.view.SendSmsButton;
import com.netease.epay.sdk.base_card.model.QuerySameIdentityBankCardsInfo;
import com.netease.epay.sdk.base_card.model.SyncOwnedCardsAuthIdentityInfo;
import com.netease.epay.sdk.base_card.ui.SyncOwnedCardsConfirmDialogFragment;
import com.netease.epay.sdk.model.JsonBuilder;

import org.json.JSONObject;

import java.util.List;

/**
 * Adds the card of the dialog (sync_owned_card.htm), after the SMS code that its bank sends
 * (send_sync_card_sms.htm) when it asks for one. What follows the added card is the host's.
 */
public abstract class SyncOwnedCardsConfirmPresenter implements SendSmsButton.ISendSmsListener {
    protected final SyncOwnedCardsConfirmDialogFragment fragment;
    private final boolean firstEnter;
    private final String currentQuickPayId;
    private final SyncOwnedCardsAuthIdentityInfo identityInfo;
    private final QuerySameIdentityBankCardsInfo bankCardsInfo;

    protected SyncOwnedCardsConfirmPresenter(SyncOwnedCardsConfirmDialogFragment fragment) {
        this.fragment = fragment;
        Bundle args = fragment.getArguments();
        // The dialog is told to send the code by itself only when this is true.
        firstEnter = args.getBoolean("first_enter");
        currentQuickPayId = args.getString("current_quick_pay_id");
        identityInfo = SdkGson.getGson().fromJson(args.getString("auth_info_json"), SyncOwnedCardsAuthIdentityInfo.class);
        bankCardsInfo = SdkGson.getGson().fromJson(args.getString("banks_json"), QuerySameIdentityBankCardsInfo.class);
    }

    /** The card is added; the host goes on with it. */
    protected abstract void onCardAdded(FragmentActivity activity, Card card);

    public boolean shouldShowOrderAmount() {
        return false;
    }

    public boolean shouldSendSms() {
        // A card whose bankNo is not in the list counts as needing no SMS, so the confirm request
        // then goes without authCode.
        return getCurrentBankCard() != null && getCurrentBankCard().needSms;
    }

    public boolean shouldAutoSendSms() {
        return firstEnter;
    }

    /** The coupon of a card is the server's to check when it is paid with, not here. */
    public boolean shouldRecheckCoupon() {
        return false;
    }

    public void recheckCoupon(Runnable done) {
        done.run();
    }

    public List<SignAgreementInfo> getAgreementInfoList() {
        return bankCardsInfo.agreementInfos;
    }

    public String getTitleCouponText() {
        return null;
    }

    public QuerySameIdentityBankCardsInfo.BankCard getCurrentBankCard() {
        // Linear search by bankNo, where the first match wins. equals(null) is false, so a null
        // currentQuickPayId matches nothing and null is returned.
        for (QuerySameIdentityBankCardsInfo.BankCard card : bankCardsInfo.bankCards) {
            if (card.bankNo.equals(currentQuickPayId)) {
                return card;
            }
        }
        return null;
    }

    public String getBtnText() {
        return "确认添加";
    }

    public String getSmsTipText() {
        // Builds the tip from the phone that the server listed for the current card.
        return "验证码已发送至" + getCurrentBankCard().mobilePhone;
    }

    public boolean hasMultipleCards() {
        // True for two or more cards; a single card gives false.
        return bankCardsInfo.bankCards.size() > 1;
    }

    public QuerySameIdentityBankCardsInfo getBankCardsInfo() {
        return bankCardsInfo;
    }

    public String getCurrentQuickPayId() {
        return currentQuickPayId;
    }

    public SyncOwnedCardsAuthIdentityInfo getIdentityInfo() {
        return identityInfo;
    }

    /** No code comes: the user adds the card by its number instead. */
    public void onReSignCardClick() {
        fragment.dismissAllowingStateLoss();
    }

    @Override
    public void sendSms() {
        JSONObject json = new JsonBuilder().build();
        // bankNo names the card whose bank should send the code; the same key and value go into
        // the confirm request.
        LogicUtil.jsonPut(json, "bankNo", currentQuickPayId);
        HttpClient.startRequest("send_sync_card_sms.htm", json, true, fragment.getActivity(), new NetCallback<Object>() {
            @Override
            public void success(FragmentActivity activity, Object data) {
                // The tip is refreshed only after a successful send.
                fragment.updateSmsTipTxt(getSmsTipText());
            }

            @Override
            public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
                super.onUnhandledFail(activity, response);
                // After the default failure handling, the SMS button's cool-down is reset so
                // another code can be asked for.
                fragment.resetSmsBtnColdTime(false);
            }
        });
    }

    public void onConfirmClick() {
        JSONObject json = new JsonBuilder().build();
        LogicUtil.jsonPut(json, "bankNo", currentQuickPayId);
        // authCode is added only when the card needs an SMS, read from the dialog's input at the
        // moment of the click.
        if (shouldSendSms()) {
            LogicUtil.jsonPut(json, "authCode", fragment.getInputSmsCode());
        }
        HttpClient.startRequest("sync_owned_card.htm", json, false, fragment.getActivity(), new NetCallback<Card>() {
            @Override
            public void success(FragmentActivity activity, Card card) {
                // The dialog is dismissed before onCardAdded runs, so the subclass continues with
                // the activity alone.
                fragment.dismissAllowingStateLoss();
                onCardAdded(activity, card);
            }

            @Override
            public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
                super.onUnhandledFail(activity, response);
                // A failed bind clears the typed code after the default error handling, so the
                // next try starts from an empty field.
                fragment.clearSmsInput();
            }
        });
    }
}
