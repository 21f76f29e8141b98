/*
 * Answer of the repay request: the one link where the credit card is repaid.
 */
package com.netease.epay.sdk.wallet.model;

/**
 * Where a credit card is repaid (synQuickPay2RepayCredit.htm).
 */
public class RepayCreditInfo {
    public String repayCreditCardUrl;
}
