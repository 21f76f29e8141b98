/*
 * Holds the wallet's home data: the balance, card and red paper counts as text, whether top-up is
 * allowed, and the coupon page address.
 */
package com.netease.epay.sdk.base.model;

/**
 * The user's wallet (main.htm): the balance, the counts of cards and red papers.
 */
public class AccountDetail {
    public BalanceInfo balanceInfo;
    public String cardCount;
    public String hongbaoCount;
    public boolean isAllowCharge;
    public String couponMainUrl;
}
