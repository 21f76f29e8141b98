/*
 * Runs the add-card flow. The constructor reads the caller's options into public fields, and start
 * launches AddCardActivity. deal receives the flow's end event: it closes the card page, announces
 * a success to listening pages and returns the result through exitByCallBack.
 */
package com.netease.epay.sdk.base_card;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base_card.ui.AddCardActivity;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerResult;

import org.json.JSONObject;

/**
 * 添加银行卡 (route "card"): the card number, then the phone and its SMS code; the server binds the
 * card. The caller gets "000000" with otherParams {quickPayId, mobilePhone}, or the code that ended
 * the flow.
 */
public class CardController extends BaseController {
    public final boolean isOnlyDebit;
    public final int scene;
    public final String bankId;
    public final String bankStyleId;
    public final String cardTip;
    public final String toast;

    public CardController(JSONObject params, ControllerCallback callback) {
        super(params, callback);
        // Missing options fall back to false, 0, and null for the strings, since optString's
        // fallback is given as null.
        isOnlyDebit = params.optBoolean("isOnlyDebit");
        scene = params.optInt("scene");
        bankId = params.optString("bankId", null);
        bankStyleId = params.optString("bankStyleId", null);
        cardTip = params.optString("cardTip", null);
        toast = params.optString("toast", null);
    }

    @Override
    public void start(Context context) {
        super.start(context);
        Intent intent = new Intent(context, AddCardActivity.class);
        // Starting an activity from a non-Activity context needs a new task.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** A success carries the bound card's otherParams in obj. The card page closes either way. */
    @Override
    public void deal(BaseEvent event) {
        super.deal(event);
        // The page is finished before the callback, unless it is already finishing.
        if (event.activity != null && !event.activity.isFinishing()) {
            event.activity.finish();
        }
        // Any other obj type, or null, gives no otherParams.
        JSONObject otherParams = event.obj instanceof JSONObject ? (JSONObject) event.obj : null;
        if (event.isSuccess && event.activity != null) {
            // the wallet pages reload their balances and cards
            LocalBroadcastManager.getInstance(event.activity.getApplicationContext())
                    .sendBroadcast(new Intent("com.netease.epay.sdk.add.card.suc"));
        }
        // Runs on success and failure alike, with the event's code and message.
        exitByCallBack(new ControllerResult(event.code, event.msg, otherParams, event.activity));
    }
}
