package com.netease.epay.sdk.base.util;

import com.netease.epay.sdk.base.model.CustomerDataBus;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {

    public static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The AES key of a session: what both ends can make from its id, and no one else sees. */
    public static String getAesKey(CustomerDataBus bus) {
        return md5(bus != null && bus.sessionId != null ? bus.sessionId : "").substring(0, 16);
    }
}
