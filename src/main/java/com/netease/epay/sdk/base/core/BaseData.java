package com.netease.epay.sdk.base.core;

import android.content.pm.ActivityInfo;

import com.netease.epay.sdk.Constants;
import com.netease.epay.sdk.base.model.CustomerDataBus;
import com.netease.epay.sdk.base.model.DemoteCfgData;
import com.netease.epay.sdk.h5c.AbsWebTurbo;
import com.netease.epay.sdk.h5c.WebTurboConfig;

/**
 * State of the payment module that outlives one flow: the device session and the server's key.
 */
public class BaseData {
    public static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public static WebTurboConfig h5cWebTurboConfig;
    public static AbsWebTurbo h5cWebTurbo;
    public static String subBizType;
    public static String onlineCustomerServiceUrl;
    public static String helpMainUrl;
    public static FrontConfig frontConfigMap;
    public static DemoteCfgData sCfgData;
    /** The server's RSA public key (Base64 X.509), given at registration. */
    static String publicKey;
    private static CustomerDataBus bus = new CustomerDataBus();

    public static class FrontConfig {
        public String CONFIRM_ID_KEY;
    }

    /** Whether the account's real name is verified, as the server last said. */
    public static boolean realNameVerified;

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

    public static void callExit(String code, String msg) {
        Constants.EXIT_CALLBACK.callback(code, msg);
    }
}
