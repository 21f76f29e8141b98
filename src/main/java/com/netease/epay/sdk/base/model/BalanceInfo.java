/*
 * Holds the wallet balance as text, whether it can be spent, and why not.
 */
package com.netease.epay.sdk.base.model;

/**
 * The balance of the wallet; useable "USEABLE" when it can be spent, else msg tells why not.
 */
public class BalanceInfo {
    public String amount;
    public String useable;
    public String msg;
}
