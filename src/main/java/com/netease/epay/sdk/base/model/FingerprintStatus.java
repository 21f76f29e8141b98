/*
 * Wraps the fingerprint permission the way the server nests it.
 */
package com.netease.epay.sdk.base.model;

/**
 * The answer of query_fingerprint.htm.
 */
public class FingerprintStatus {
    public FingerprintDto fingerprintPermissionDto;
}
