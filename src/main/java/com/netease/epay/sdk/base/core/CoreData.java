/*
 * Holds, as shared static state, which business runs now (the wallet at start) and whether the
 * wallet pages are open.
 */
package com.netease.epay.sdk.base.core;

import com.netease.epay.sdk.base.model.EpayBiz;
import com.netease.epay.sdk.model.BizType;

/**
 * The business that the SDK runs now.
 */
public class CoreData {
    public static EpayBiz biz = BizType.BIZ_WALLET;
    /** The wallet pages are open. */
    public static boolean isOnWalletMode;
}
