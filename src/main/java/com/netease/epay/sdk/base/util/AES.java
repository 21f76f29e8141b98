/*
 * Encrypts UTF-8 text with AES in ECB mode with PKCS#5 padding, using the key's UTF-8 bytes
 * directly as the raw key; any cipher error becomes an unchecked IllegalStateException.
 */
package com.netease.epay.sdk.base.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (ECB, PKCS#5 padding) under a 16-character key.
 */
public class AES {

    public static byte[] encode(String plain, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            // Padding always adds at least one byte, so a 5-byte text gives 16 bytes out and a
            // 16-byte text gives 32.
            return cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
