/*
 * Gson model of the deposit or withdraw home answer, kept in DWData.home and read by the home
 * presenters.
 */
package com.netease.epay.sdk.depositwithdraw.model;

import com.netease.epay.sdk.base.model.Card;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Answer of query_deposit_home.htm and query_withdraw_home.htm: the debit cards that can take part, the texts of the
 * home screen, and for withdraw the amount that can leave and its fee.
 */
public class DepositWithdrawHome {
    public ArrayList<Card> cards;
    public String title;
    public String bottomTips;
    public String inputHint;
    public String totalMoney;
    public String cardTip;
    /**
     * An empty or null tipInfo hides the tip on the home screen.
     */
    public String tipInfo;
    public BigDecimal canWithdrawAmount;
    public String withdrawHandFee;
    /**
     * Makes showCurrentPayFragment open the short password page instead of the pay password page.
     */
    public boolean hasShortPwd;
}
