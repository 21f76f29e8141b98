/*
 * Defines the coarse network state (init, none, wifi, mobile) with a flag and label each, plus two
 * lookups that turn a label or a flag back into a constant. Both lookups return NONE for input
 * they do not recognise.
 */
package com.netease.pharos.network;

import android.text.TextUtils;

public enum NetworkType {
    INIT(-1, "init"),
    NONE(0, "none"),
    WIFI(1, "wifi"),
    MOBILE(2, "mobile");

    private String value;
    private int flag;

    NetworkType(int flag, String value) {
        this.flag = flag;
        this.value = value;
    }

    public int flag() {
        return flag;
    }

    public String value() {
        return value;
    }

    public static NetworkType getNetwork(String txt){
        NetworkType ret = NONE;

        // Null or empty text returns NONE here rather than throwing in equalsIgnoreCase.
        if (TextUtils.isEmpty(txt)){
            ret = NONE;
        } else if (txt.equalsIgnoreCase(INIT.value)){
            ret = INIT;
        } else if (txt.equalsIgnoreCase(MOBILE.value)){
            ret = MOBILE;
        } else if (txt.equalsIgnoreCase(WIFI.value)){
            ret = WIFI;
        }

        return ret;
    }

    /**
     * Inverts flag(): for example 2 gives MOBILE and -1 gives INIT.
     */
    public static NetworkType getNetwork(int type) {
        NetworkType ret;
        switch (type)
        {
            case -1:
                ret = INIT;
                break;
            case 1:
                ret = WIFI;
                break;
            case 2:
                ret = MOBILE;
                break;
            // This branch also handles 0, so NONE needs no case of its own; any unlisted value,
            // such as 7, also yields NONE.
            default:
                ret = NONE;
                break;
        }

        return ret;
    }
}
