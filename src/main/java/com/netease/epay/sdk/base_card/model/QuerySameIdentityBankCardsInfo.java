/*
 * Parsed with SdkGson: each card adds the bank's reference, the card tail and the phone to
 * SupportAddBank, next to the agreement list.
 */
package com.netease.epay.sdk.base_card.model;

import com.netease.epay.sdk.base.model.SignAgreementInfo;

import java.util.List;

/**
 * Answer of query_same_identity_bank_cards.htm: the cards that banks hold under the user's
 * identity, which can be added without typing them, and the agreements of doing so.
 */
public class QuerySameIdentityBankCardsInfo {
    public List<BankCard> bankCards;
    public List<SignAgreementInfo> agreementInfos;

    public static class BankCard extends SupportAddBank {
        /** The bank's reference of the card. */
        public String bankNo;
        public String cardNoTail;
        /** The bank's phone of the card, masked; the SMS code goes there when needSms. */
        public String mobilePhone;
        public boolean needSms;

        @Override
        public String getRecommendCardName() {
            // The bank name with the card tail: "X Bank" and "1234" give "X Bank(1234)".
            return bankName + "(" + cardNoTail + ")";
        }
    }
}
