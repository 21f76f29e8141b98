/*
 * Models a bound bank card and keeps, in a static list, the cards of the running deposit or
 * withdraw, which pages read by index. Static helpers turn an index into a card or one of its
 * texts, and give null when the index is out of range. A card crosses between activities as one
 * JSON string made by Gson.
 */
package com.netease.epay.sdk.base.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.netease.epay.sdk.base0.R;

/**
 * A bank card bound to the account (quick pay), as the payment server gives it. It travels
 * between pages as its JSON.
 */
public class Card implements Parcelable {
    /**
     * Shared by writeToParcel and CREATOR. Gson skips static fields, so neither this nor the cards
     * list goes into the JSON.
     */
    private static final Gson GSON = new Gson();
    public String quickPayId;
    public String bankId;
    public String bankName;
    public String cardType;
    public String cardNoTail;
    public String bankStyleColor;
    public String iconUrl;
    public String mobilePhone;
    public String drawCashTime;
    public String drawCashQuota;
    public boolean isSupportRepay;
    /** Whether the card can take part in the running deposit or withdraw. */
    public boolean isUsable;
    /** Whether the server needs the full card number before the withdraw. */
    public boolean needFullCardNo;
    /** The full number that the user typed for this card. */
    public String cardNumber;
    /** The cards of the running deposit or withdraw, by index. */
    private static List<Card> cards = new ArrayList<>();

    /**
     * A null list is replaced by an empty one, so cards is never null and the helpers need no null
     * check. A non-null list is kept as given, not copied.
     */
    public static void setCards(List<Card> list) {
        cards = list != null ? list : new ArrayList<>();
    }

    /**
     * Returns the live list, so a caller's changes show in every helper.
     */
    public static List<Card> getCards() {
        return cards;
    }

    /**
     * Out-of-range indexes give null; with two cards, e.g., index 2 or -1 does. Every
     * getSelectedCard helper below relies on this.
     */
    public static Card getSelectedCard(int index) {
        return index >= 0 && index < cards.size() ? cards.get(index) : null;
    }

    public static boolean hasCards() {
        return !cards.isEmpty();
    }

    /**
     * False for an empty list; stops at the first card whose isUsable is set.
     */
    public static boolean hasUsableCards() {
        for (Card card : cards) {
            if (card.isUsable) {
                return true;
            }
        }
        return false;
    }

    /** E.g. "招商银行储蓄卡(尾号1234)"; "" for no card. */
    public static String getBankCardDesp(Card card) {
        // Fields are joined as they are, so a null bankName or cardNoTail shows as the text null.
        return card == null ? "" : card.bankName + getCardDesFromCardType(card.cardType) + "(尾号" + card.cardNoTail + ")";
    }

    /**
     * Gives the card's drawCashTime, or null for an index out of range.
     */
    public static String getSelectedCardFinishDesp(int index) {
        Card card = getSelectedCard(index);
        return card != null ? card.getDrawCashTime() : null;
    }

    public static String getSelectedCardType(int index) {
        Card card = getSelectedCard(index);
        return card != null ? getCardDesFromCardType(card.cardType) : null;
    }

    public static String getSelectedCardBankName(int index) {
        Card card = getSelectedCard(index);
        return card != null ? card.bankName : null;
    }

    public static String getSelectedCardTail(int index) {
        Card card = getSelectedCard(index);
        return card != null ? card.cardNoTail : null;
    }
    public String thirdPartyAppId;

    public String getBankQuickPayId() {
        return quickPayId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getIconDefaultRes() {
        return R.drawable.epaysdk_icon_bank_default;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getDrawCashTime() {
        return drawCashTime;
    }

    public String getDrawCashQuota() {
        return drawCashQuota;
    }

    public static String getCardDesFromCardType(String cardType) {
        // Only the exact text CREDIT gives 信用卡; any other type, null included, gives 储蓄卡.
        return "CREDIT".equals(cardType) ? "信用卡" : "储蓄卡";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole card goes as one JSON string of its non-static fields, and createFromParcel
        // must read it back the same way.
        dest.writeString(GSON.toJson(this));
    }

    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel source) {
            // Builds a new Card from that JSON, so any field Gson can handle travels with no
            // parcel code of its own.
            return GSON.fromJson(source.readString(), Card.class);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };
}
