package com.netease.epay.sdk.base.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.netease.epay.sdk.base0.R;

/**
 * A bank card bound to the account (quick pay), as the payment server gives it. It travels
 * between pages as its JSON.
 */
public class Card implements Parcelable {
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
        return "CREDIT".equals(cardType) ? "信用卡" : "储蓄卡";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GSON.toJson(this));
    }

    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel source) {
            return GSON.fromJson(source.readString(), Card.class);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };
}
