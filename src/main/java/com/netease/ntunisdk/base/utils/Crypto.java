/*
 * Builds the text a request is signed over and signs it: getSignSrc makes the source string and
 * hmacSHA256Signature turns it into a hex signature under a key, so a caller signs by passing the
 * first's output to the second.
 */
package com.netease.ntunisdk.base.utils;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing: the source text of a request and its HMAC-SHA256 under the client key.
 */
public class Crypto {

    /** The method in upper case, the URL's path with its query, then the body. */
    public static String getSignSrc(String method, String url, String body) throws Exception {
        return method.toUpperCase(Locale.ROOT) + new URL(url).getFile() + (null == body ? "" : body);
    }

    /** HMAC-SHA256 of src under key, as lower-case hex. */
    public static String hmacSHA256Signature(String key, String src) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(src.getBytes(StandardCharsets.UTF_8))) {
            // Masking with 0xff makes each byte non-negative so it prints as exactly two hex
            // digits (-1 gives "ff"); the 32-byte MAC becomes 64 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
