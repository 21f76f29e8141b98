/*
 * Holds the account's masked phone number as the server returns it.
 */
package com.netease.epay.sdk.base.model;

/**
 * The account as get_account_info.htm gives it: the bound (secure) phone, masked.
 */
public class AccountInfoDto {
    public String mobile;

    public String getMobile() {
        return mobile;
    }
}
