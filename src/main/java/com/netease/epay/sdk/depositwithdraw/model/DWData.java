/*
 * Static slots shared by the deposit and withdraw pages and presenters; they keep the last values
 * set until overwritten.
 */
package com.netease.epay.sdk.depositwithdraw.model;

import java.math.BigDecimal;

/**
 * What the deposit and withdraw home gave for the running flow.
 */
public class DWData {
    /**
     * When null, WithdrawActvPresenter applies no upper limit to the amount.
     */
    public static BigDecimal canWithdrawAmount;
    public static DepositWithdrawHome home;
}
