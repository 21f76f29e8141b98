/*
 * Holds the answer of the identity main request, filled field by field from its JSON.
 */
package com.netease.epay.sdk.acid.model;

/**
 * Answer of account_identity_main.htm: the agreement, whether a risk SMS is still valid, and the
 * account's bound phone.
 */
public class ConfirmIDMain {
    public String protocolAdd;
    public boolean hasValidRiskSms;
    public UserInfo userInfo;

    public static class UserInfo {
        public String bindMobile;
        public boolean isBindMobile;
    }
}
