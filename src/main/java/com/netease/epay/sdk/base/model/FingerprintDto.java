/*
 * Holds the server's answer on whether fingerprint pay is allowed.
 */
package com.netease.epay.sdk.base.model;

/**
 * Whether the account may pay by fingerprint on this device.
 */
public class FingerprintDto {
    public boolean isCanUseFingerprintPay;
}
