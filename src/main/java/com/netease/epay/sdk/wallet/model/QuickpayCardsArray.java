/*
 * Answer of the bound-card request, with the cards in the order the server gives them.
 */
package com.netease.epay.sdk.wallet.model;

import com.netease.epay.sdk.base.model.Card;

import java.util.List;

/**
 * The bound cards (get_user_bank_card_list.htm).
 */
public class QuickpayCardsArray {
    public List<Card> cardInfos;
}
