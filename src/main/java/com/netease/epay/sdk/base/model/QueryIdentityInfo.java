/*
 * Holds the identity answer; BaseData keeps it both as queryIdentityInfo and, for one-key card
 * pages, as identityInfo.
 */
package com.netease.epay.sdk.base.model;

/**
 * Answer of query_identity_info.htm: the account's identity, masked, the text that asks to use
 * it, and whether the account has a short pay password.
 */
public class QueryIdentityInfo {
    public String maskedTrueName;
    public String maskedCertNo;
    public String identityAuthText;
    public String identityOrigin;
    public boolean hasShortPwd;
    public boolean identified;
}
