/*
 * Static holders shared by the wallet pages, one per wallet kind; each keeps the last detail set
 * into it until it is set again.
 */
package com.netease.epay.sdk.wallet;

import com.netease.epay.sdk.base.model.AccountDetail;
import com.netease.epay.sdk.wallet.model.CBGAccountDetail;
import com.netease.epay.sdk.wallet.model.MarketAccountDetail;

/**
 * The wallet that the loader fetched, for the page that shows it.
 */
public class WalletData {
    public static AccountDetail accountDetail;
    public static CBGAccountDetail cbgAccountDetail;
    public static MarketAccountDetail marketAccountDetail;
}
