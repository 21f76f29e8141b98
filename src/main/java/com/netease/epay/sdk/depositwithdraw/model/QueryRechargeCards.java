/*
 * Gson model of the recharge card service answer: the two agreements to sign and the list of card
 * kinds offered.
 */
package com.netease.epay.sdk.depositwithdraw.model;

import com.netease.epay.sdk.base.model.SignAgreementInfo;

import java.util.ArrayList;

/**
 * Answer of query_recharge_cards_service.htm.
 */
public class QueryRechargeCards {
    public AgreementInfos agreementInfos;
    public ArrayList<RechargeCard> rechargeCardsServiceInfo;

    public static class AgreementInfos {
        public SignAgreementInfo transferAgreement;
        public SignAgreementInfo reminderAgreement;
    }
}
