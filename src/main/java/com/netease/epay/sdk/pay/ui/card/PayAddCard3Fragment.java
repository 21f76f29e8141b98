package com.netease.epay.sdk.pay.ui.card;

/**
 * The phone and SMS code step of a new card in the pay flow; leaving it asks first, since the
 * code may be on its way.
 */
public class PayAddCard3Fragment extends PayAddCard1Fragment {
}
