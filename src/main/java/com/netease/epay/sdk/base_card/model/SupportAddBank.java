/*
 * A bank record from the server, kept as public fields. toString turns it into JSON with Gson,
 * which is how AddCard1Fragment carries a bank in its arguments and reads it back.
 */
package com.netease.epay.sdk.base_card.model;

import com.google.gson.Gson;
import com.netease.epay.sdk.base.model.SupportCouponInfo;

/**
 * A bank that cards can be added of, as the payment server gives it; also the bank of a card
 * number (its BIN).
 */
public class SupportAddBank {
    /** The bank that the card of the current payment is added at. */
    public static SupportAddBank payCard;
    public String bankId;
    public String bankName;
    public String bankStyleId;
    public String cardType;
    public String iconUrl;
    public SupportCouponInfo couponInfo;

    public String getRecommendCardName() {
        return bankName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String toString() {
        // Gson skips static fields and, by default, null ones, so payCard never lands in this
        // JSON.
        return new Gson().toJson(this);
    }
}
