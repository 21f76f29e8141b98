/*
 * Sends one home query with the business type and quickPayId. On success it fills DWData and
 * Card's static card list, and stores the chosen card index in
 * DepositWithdrawController.lastCheckIndex. It then opens DepositWithdrawActivity and finishes the
 * calling activity. A failure goes first to DWHomeErrorDeal. If that does not handle it, the
 * failure goes to the dw controller, or the activity simply finishes when no controller is
 * registered.
 */
package com.netease.epay.sdk.depositwithdraw.ui;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.core.CoreData;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.model.Card;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.depositwithdraw.DepositWithdrawController;
import com.netease.epay.sdk.depositwithdraw.model.DWData;
import com.netease.epay.sdk.depositwithdraw.model.DepositWithdrawHome;
import com.netease.epay.sdk.model.BizType;
import com.netease.epay.sdk.model.JsonBuilder;

import org.json.JSONObject;

/**
 * Loads the home of deposit (query_deposit_home.htm) or withdraw (query_withdraw_home.htm) and
 * opens its screen with the card of quickPayId chosen, else the first usable card. Two codes ask
 * to add a card first (DWHomeErrorDeal); other failures end the flow with their code.
 */
public class DepositWithdrawHomeRequest {
    private final SdkActivity activity;
    private final String quickPayId;

    public DepositWithdrawHomeRequest(SdkActivity activity, String quickPayId) {
        this.activity = activity;
        this.quickPayId = quickPayId;
    }

    public void execute() {
        JSONObject json = new JsonBuilder().addBizType().build();
        LogicUtil.jsonPut(json, "quickPayId", quickPayId);
        // The endpoint follows the global CoreData.biz: the deposit query when its type equals
        // BIZ_DEPOSIT, and the withdraw query for every other type.
        HttpClient.startRequest(CoreData.biz.type() == BizType.BIZ_DEPOSIT.type() ? "query_deposit_home.htm" : "query_withdraw_home.htm", json, false, activity, new NetCallback<DepositWithdrawHome>() {
            @Override
            public void success(FragmentActivity act, DepositWithdrawHome home) {
                // Static state is filled before the new screen starts, because the card sheet
                // (WalletChooserAdapter) reads Card and lastCheckIndex directly rather than the
                // reply.
                DWData.home = home;
                DWData.canWithdrawAmount = home.canWithdrawAmount;
                Card.setCards(home.cards);
                DepositWithdrawController.lastCheckIndex = chosenIndex(home);
                Intent intent = new Intent(activity, DepositWithdrawActivity.class);
                // If DepositWithdrawActivity is already in the task, the activities above it are
                // closed instead of a second copy being stacked on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                // The loading activity leaves once the home screen is started, so going back does
                // not return to it.
                activity.finish();
            }

            @Override
            public boolean parseFailureBySelf(NewBaseResponse response) {
                // Lets DWHomeErrorDeal claim the response first; its boolean tells the callback
                // whether the failure was dealt with there.
                return DWHomeErrorDeal.newInstance().deal(activity, response);
            }

            @Override
            public void onUnhandledFail(FragmentActivity act, NewBaseResponse response) {
                // The base failure handling runs first, and then the flow ends through the dw
                // controller with the response's code.
                super.onUnhandledFail(act, response);
                DepositWithdrawController controller = (DepositWithdrawController) ControllerRouter.getController("dw");
                if (controller != null) {
                    controller.deal(new BaseEvent(response, activity));
                } else {
                    // With no dw controller registered there is nothing to report to, so only the
                    // activity closes.
                    activity.finish();
                }
            }
        });
    }

    /**
     * Returns the index of the usable card whose bank quick-pay id equals quickPayId, else the
     * first usable card, else -1 (null list, empty list or no usable card). Example: with cards
     * [unusable A, usable B, usable C] and quickPayId equal to C's id, the result is 2; with
     * quickPayId null it is 1.
     */
    private int chosenIndex(DepositWithdrawHome home) {
        int first = -1;
        for (int i = 0; home.cards != null && i < home.cards.size(); i++) {
            Card card = home.cards.get(i);
            // An unusable card is never chosen even when its id matches, and a null quickPayId
            // skips matching so only the first-usable fallback applies.
            if (card.isUsable && quickPayId != null && quickPayId.equals(card.getBankQuickPayId())) {
                return i;
            }
            // first keeps only the earliest usable index, and the loop goes on in case a later
            // card matches quickPayId.
            if (card.isUsable && first < 0) {
                first = i;
            }
        }
        return first;
    }
}
