/*
 * Gson model of the recharge card charge answer: the amount charged and when it arrives.
 */
package com.netease.epay.sdk.depositwithdraw.model;

/**
 * Answer of recharge_card_charge.htm.
 */
public class DepositPhoneOilCard {
    public String chargeAmount;
    public String chargeArrivalTime;
}
