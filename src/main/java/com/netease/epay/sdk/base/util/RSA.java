/*
 * Encrypts UTF-8 text with RSA and PKCS#1 v1.5 padding under a Base64 X.509 public key, returning
 * single-line Base64.
 */
package com.netease.epay.sdk.base.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA (PKCS#1 padding) under the server's public key, Base64 in and out.
 */
public class RSA {

    public static String encode(String publicKey, String data) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(SdkBase64.decode(publicKey)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // doFinal takes one block, so the text may be at most the key size in bytes minus 11:
            // 245 bytes for a 2048-bit key.
            return SdkBase64.encode(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            ExceptionUtil.handleException(e, "EP0003");
            // Any failure, including a bad key, text that is too long or null input, is logged
            // under EP0003 and gives null, which callers must check.
            return null;
        }
    }
}
