package com.netease.epay.sdk.pay.biz;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.netease.epay.sdk.base.ui.FragmentLayoutActivity;
import com.netease.epay.sdk.base_card.model.SupportAddBank;
import com.netease.epay.sdk.pay.ui.card.PayAddCardFragment;

/**
 * A bank picked to add a card of: the card number page asks for a card of that bank.
 */
public class PayCardBankDetailHelper {

    public void jumpToCardBankDetail(FragmentActivity activity, String bankJson) {
        SupportAddBank.payCard = new Gson().fromJson(bankJson, SupportAddBank.class);
        if (activity instanceof FragmentLayoutActivity) {
            ((FragmentLayoutActivity) activity).setContentFragment(new PayAddCardFragment());
        }
    }
}
