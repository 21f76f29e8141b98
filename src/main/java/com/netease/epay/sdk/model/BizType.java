/*
 * Lists the payment module's businesses, each with a page-side number and the server-side name
 * sent in requests.
 */
package com.netease.epay.sdk.model;

import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.model.EpayBiz;

/**
 * The businesses of the payment module: a number for the pages, a name for the server.
 */
public enum BizType implements EpayBiz {
    BIZ_DEPOSIT(2, "deposit"),
    BIZ_WITHDRAW(3, "withdraw"),
    BIZ_WALLET(4, "wallet"),
    BIZ_ADD_CARD(5, "addCard"),
    BIZ_SET_PWD(6, "setPwd"),
    BIZ_MODIFY_PWD(7, "modifyPwd"),
    BIZ_FORGET_PWD(8, "forgetPwd"),
    BIZ_VERIFY_SMS(9, "verifySms"),
    BIZ_UPGRADE_IDENTITY(10, "upgradeIdentity");

    private final int type;
    private final String netReqVal;

    BizType(int type, String netReqVal) {
        this.type = type;
        this.netReqVal = netReqVal;
    }

    @Override
    public int type() {
        return type;
    }

    /** isSub: the sub-business set for this flow goes first when there is one. */
    @Override
    public String getEpayNetReqVal(boolean isSub) {
        // With isSub true and BaseData.subBizType set, that value replaces the name; e.g.
        // BIZ_DEPOSIT then sends subBizType instead of deposit. With isSub false the enum's own
        // name is always returned.
        return isSub && BaseData.subBizType != null ? BaseData.subBizType : netReqVal;
    }
}
