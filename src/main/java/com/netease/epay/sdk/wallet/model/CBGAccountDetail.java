/*
 * Answer of the CBG wallet's balance request: the owner's identification and masked name,
 * h5AccountDetail and the nested amounts.
 */
package com.netease.epay.sdk.wallet.model;

/**
 * The CBG wallet (get_merchant_wallet_balance.htm): the owner and the amounts.
 */
public class CBGAccountDetail {
    public CBGBalanceInfo balanceInfo;
    public boolean identified;
    public String maskRealName;
    public String h5AccountDetail;

    /** Amounts as decimal strings: all, withdrawable, under inspection; walletNote explains them. */
    public static class CBGBalanceInfo {
        public String walletNote;
        public String walletAmount;
        public String withdrawAmount;
        public String inspectAmount;
    }
}
