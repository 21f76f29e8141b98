/*
 * Relays the bound card's quickPayId from the bank page to listeners of a local in-app broadcast.
 */
package com.netease.epay.sdk.pay.hybrid;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.epay.sdk.base.hybrid.Hybrid;

import org.json.JSONObject;

/**
 * "oneKeyAddCardResult": the bank's one-key page has bound the card ({"quickPayId"}); the pay page
 * hears it by the broadcast "action_one_key_add_card_finish".
 */
public class OneKeyAddCardPayHandler implements Hybrid.Handler {
    @Override
    public void handle(FragmentActivity activity, JSONObject data) {
        Intent intent = new Intent("action_one_key_add_card_finish");
        intent.putExtra("quickPayId", data.optString("quickPayId", null));
        // The application context keeps the manager lookup independent of this activity;
        // quickPayId is null when the message lacks it.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
    }
}
