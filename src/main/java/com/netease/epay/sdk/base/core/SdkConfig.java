/*
 * Holds the module's static settings: the server's base URL and whether logging is on.
 */
package com.netease.epay.sdk.base.core;

/**
 * Settings of the payment module.
 */
public class SdkConfig {
    /** Base URL of the payment server; each request goes to this plus the endpoint name. */
    public static String serverUrl = "https://pay.sdk.example/api/";
    public static boolean isLogEnable = true;

    /**
     * True for any serverUrl that does not start with the default server's host prefix.
     */
    public static boolean isTestUrl() {
        return !serverUrl.startsWith("https://pay.sdk.example/");
    }
}
