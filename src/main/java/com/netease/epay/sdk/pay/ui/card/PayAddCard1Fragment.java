/*
 * Takes its arguments from static state. PayAddCardFragment.nextStep stores the card number and
 * bank before creating this fragment, and the constructor copies them into its Bundle.
 */
package com.netease.epay.sdk.pay.ui.card;

import android.os.Bundle;

import com.netease.epay.sdk.base_card.model.SupportAddBank;
import com.netease.epay.sdk.base_card.ui.AddCard1Fragment;

/**
 * The phone and SMS code of the card being added to pay with (the number and bank that
 * PayAddCardFragment took); also where a redirect code of the server sends the user to sign the
 * card anew.
 */
public class PayAddCard1Fragment extends AddCard1Fragment {
    /** The number of the card being added in this payment. */
    static String cardNo;

    public PayAddCard1Fragment() {
        Bundle args = new Bundle();
        args.putString("cardNo", cardNo);
        // The bank goes in through String.valueOf, so a null payCard becomes the text "null".
        args.putString("bank", String.valueOf(SupportAddBank.payCard));
        setArguments(args);
    }
}
