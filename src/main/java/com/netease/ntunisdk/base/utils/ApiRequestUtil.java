/*
 * Adds a time header, an optional nonce header and a signature header. The signature is an
 * HMAC-SHA256 under clientKey over the request's sign source followed by the time and the nonce,
 * so the headers carry every extra value the signature covers.
 */
package com.netease.ntunisdk.base.utils;

import java.security.SecureRandom;
import java.util.Map;

/**
 * Headers of the protected interfaces: the request is signed together with the time, and with a
 * one-time nonce when asked, so that a copied request can't be replayed.
 */
public class ApiRequestUtil {

    public static void addSecureHeader(Map<String, String> headers, String clientKey, String method, String url,
                                       String body, boolean withNonce) throws Exception {
        // The time is in seconds, not milliseconds.
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = "";
        if (withNonce) {
            // The hex form of a random long has up to 16 digits, and exactly 16 when the long is
            // negative.
            nonce = Long.toHexString(new SecureRandom().nextLong());
            headers.put("X-Client-Nonce", nonce);
        }
        headers.put("X-Client-Time", time);
        headers.put("X-Client-Sign", Crypto.hmacSHA256Signature(clientKey, Crypto.getSignSrc(method, url, body) + time + nonce));
    }
}
