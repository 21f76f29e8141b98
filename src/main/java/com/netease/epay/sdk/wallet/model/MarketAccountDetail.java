/*
 * Answer of the market wallet's balance request: its balance and h5AccountDetail.
 */
package com.netease.epay.sdk.wallet.model;

/**
 * The market wallet (get_market_balance.htm).
 */
public class MarketAccountDetail {
    public String balanceAmount;
    public String h5AccountDetail;
}
