/*
 * Describes a business by an int type and a request value chosen by isSub.
 */
package com.netease.epay.sdk.base.model;

/**
 * A business of the payment module.
 */
public interface EpayBiz {
    int type();

    String getEpayNetReqVal(boolean isSub);
}
