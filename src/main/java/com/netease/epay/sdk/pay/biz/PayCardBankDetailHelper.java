/*
 * Stores the picked bank in SupportAddBank.payCard, asks the server for that bank's one-key
 * add-card page and shows that page in a fragment that replaces the current content. The fragment
 * goes on the back stack.
 */
package com.netease.epay.sdk.pay.biz;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base_card.model.SupportAddBank;
import com.netease.epay.sdk.base_pay.model.H5BankUrl;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.pay.R;
import com.netease.epay.sdk.pay.ui.H5OnLineBankPayActivity;

import org.json.JSONObject;

/**
 * A bank picked to add a card of at once: its one-key page (query_one_key_add_card_url.htm) opens
 * over the card number page, and tells the bound card by "oneKeyAddCardResult".
 */
public class PayCardBankDetailHelper {

    public void jumpToCardBankDetail(FragmentActivity activity, String bankJson) {
        // Set before the request, so it stays set even if the request fails; malformed bank JSON
        // makes Gson throw here.
        SupportAddBank.payCard = new Gson().fromJson(bankJson, SupportAddBank.class);
        // Session and device come from the router's top bus.
        JSONObject body = new JsonBuilder().build();
        LogicUtil.jsonPut(body, "bankId", SupportAddBank.payCard.bankId);
        HttpClient.startRequest("query_one_key_add_card_url.htm", body, false, activity, new NetCallback<H5BankUrl>() {
            @Override
            public void success(FragmentActivity act, H5BankUrl page) {
                // commitAllowingStateLoss lets the replace go through even after the activity has
                // saved its state; addToBackStack lets back return to the previous content.
                act.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content,
                        H5OnLineBankPayActivity.OnLineBackingPayFragment.newInstance(true, page.h5EbankUrl, null))
                        .addToBackStack(null).commitAllowingStateLoss();
            }
        });
    }
}
