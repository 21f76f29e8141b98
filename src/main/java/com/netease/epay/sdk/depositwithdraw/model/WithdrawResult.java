/*
 * Gson model shared by the deposit and withdraw answers; PayFragPresenter passes its four fields
 * to the withdraw success page.
 */
package com.netease.epay.sdk.depositwithdraw.model;

/**
 * Answer of deposit.htm and withdraw.htm.
 */
public class WithdrawResult {
    public String withdrawId;
    public String totalAmount;
    public String handFee;
    public String actualAmount;
}
