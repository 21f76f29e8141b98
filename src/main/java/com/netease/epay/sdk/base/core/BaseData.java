/*
 * Keeps, as static fields, what the payment module shares across pages and flows: the screen
 * settings, the running order's amount and type, the account's identity, page addresses that
 * ConfigQuery fills in, the server's switch-off config and key, and one CustomerDataBus. Nothing
 * here resets these fields; each holds its value until it is set again.
 */
package com.netease.epay.sdk.base.core;

import android.content.pm.ActivityInfo;
import android.text.TextUtils;

import com.netease.epay.sdk.Constants;
import com.netease.epay.sdk.base.model.CustomerDataBus;
import com.netease.epay.sdk.base.model.QueryIdentityInfo;
import com.netease.epay.sdk.base.model.DemoteCfgData;
import com.netease.epay.sdk.h5c.AbsWebTurbo;
import com.netease.epay.sdk.h5c.WebTurboConfig;

import java.math.BigDecimal;

/**
 * State of the payment module that outlives one flow: the device session and the server's key.
 */
public class BaseData {
    public static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public static WebTurboConfig h5cWebTurboConfig;
    public static AbsWebTurbo h5cWebTurbo;
    public static String subBizType;
    /** How the game shows the SDK's pages, e.g. SCREEN_ORIENTATION_LANDSCAPE_FLAG_FULLSCREEN. */
    public static String screenMode;
    /** The amount of the running deposit, withdraw or payment. */
    public static BigDecimal orderAmount;
    /** The account's identity as query_identity_info.htm gave it. */
    public static QueryIdentityInfo queryIdentityInfo;
    /** The identity that a one-key card page may show (identified: real-name checked). */
    public static QueryIdentityInfo identityInfo;
    /** The kind of the running payment, e.g. preAuth. */
    public static String payType;
    /** The page that tells how to find one's card number. */
    public static String queryCardGuideUrl;
    /**
     * ConfigQuery.sync sets this from the epaysdk_static_urls config, as it does helpMainUrl and
     * queryCardGuideUrl.
     */
    public static String onlineCustomerServiceUrl;
    public static String helpMainUrl;
    public static FrontConfig frontConfigMap;
    /**
     * The server's switch-off rules; null until something sets them.
     */
    public static DemoteCfgData sCfgData;
    /** The server's RSA public key (Base64 X.509), given at registration. */
    static String publicKey;
    /**
     * One bus for the whole process; getBus always hands out this same object, so every caller
     * sees writes to its fields.
     */
    private static CustomerDataBus bus = new CustomerDataBus();

    public static class FrontConfig {
        public String CONFIRM_ID_KEY;
    }

    /** Whether the account's real name is verified, as the server last said. */
    public static boolean realNameVerified;

    /**
     * Reads the last stored realNameVerified; it makes no request.
     */
    public static boolean isRealName() {
        return realNameVerified;
    }

    public static CustomerDataBus getBus() {
        return bus;
    }

    public static String getPK() {
        return publicKey;
    }

    public static void setPK(String key) {
        publicKey = key;
    }

    /**
     * Goes straight to Constants.EXIT_CALLBACK, like the two-argument
     * SdkExitKeeper.callExitFailed.
     */
    public static void callExit(String code, String msg) {
        Constants.EXIT_CALLBACK.callback(code, msg);
    }
}
