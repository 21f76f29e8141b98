/*
 * Holds one agreement's title and the address of its text.
 */
package com.netease.epay.sdk.base.model;

/**
 * An agreement that the user signs by going on: its title and the address of its text.
 */
public class SignAgreementInfo {
    public String agreementTitle;
    public String agreementAddress;
}
