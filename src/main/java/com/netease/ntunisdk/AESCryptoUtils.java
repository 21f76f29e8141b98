/*
 * encrypt draws a fresh 16-byte IV for every call and writes the IV and then the cipher text.
 * decrypt reads the first 16 bytes back as the IV and decrypts the rest, so both sides need only
 * the shared key string.
 */
package com.netease.ntunisdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC (PKCS5 padding) with a random IV put before the cipher text, written as URL-safe
 * Base64 without padding, so that it can stand in a query. The key is 16, 24 or 32 bytes.
 */
public class AESCryptoUtils {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    public static String encrypt(String plain, String key) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] body = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // copyOf gives the IV followed by zeros, which arraycopy then fills with the body. For
        // example, 5 bytes of text pad to one 16-byte block, so 32 bytes are encoded as 43
        // characters.
        byte[] out = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.encodeToString(out, FLAGS);
    }

    public static String decrypt(String encrypted, String key) throws Exception {
        byte[] in = Base64.decode(encrypted, FLAGS);
        byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key is used as its UTF-8 bytes; a key whose byte length isn't 16, 24 or 32 makes
        // init throw.
        c.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        return c;
    }
}
