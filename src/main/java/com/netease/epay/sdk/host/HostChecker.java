/*
 * Compares the host of SdkConfig.serverUrl with PRODUCTION_HOST and builds a warning text when
 * they differ.
 */
package com.netease.epay.sdk.host;

import android.content.Context;
import android.net.Uri;

import com.netease.epay.sdk.base.core.SdkConfig;

/**
 * In a debuggable app, warns when the payment server is not the production host.
 */
public class HostChecker {
    private static final String PRODUCTION_HOST = "pay.sdk.example";
    /**
     * Optional; set by init and used only to append the package name to the warning.
     */
    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }

    /** A summary of what is wrong, or "" when nothing is. */
    public static String checkHost() {
        // A url without a host gives null, which never equals PRODUCTION_HOST, so the warning then
        // shows host null.
        String host = Uri.parse(SdkConfig.serverUrl).getHost();
        return PRODUCTION_HOST.equals(host) ? "" : "支付服务器不是线上地址: " + host
                + (context != null ? " (" + context.getPackageName() + ")" : "");
    }
}
