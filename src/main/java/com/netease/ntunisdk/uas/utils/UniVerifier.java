/*
 * HostnameVerifier for HTTPS connections that hands every check to OkHttp's OkHostnameVerifier and
 * returns its verdict unchanged.
 */
package com.netease.ntunisdk.uas.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * Accepts a host only when the server certificate names it (subject alternative names, with
 * wildcards), as the platform's HTTPS verifier does.
 */
public class UniVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return OkHostnameVerifier.INSTANCE.verify(hostname, session);
    }
}
