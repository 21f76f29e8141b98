/*
 * Defines the concrete network kinds, each pairing a numeric flag with a text label, and maps a
 * label back to its constant. Cellular generations take flags 1 to 4, the other link kinds 5 to 8,
 * and NONE takes 9999. getNetwork compares the input case-insensitively against each label in turn
 * and keeps NONE when nothing matches.
 */
package com.netease.pharos.network;

import android.text.TextUtils;

public enum ConcreteNetworkType {
    MOBILE_2G(1, "2G"),
    MOBILE_3G(2, "3G"),
    MOBILE_4G(3, "4G"),
    MOBILE_5G(4, "5G"),
    WWAN(5, "WWAN"),
    Cellular(6, "Cellular"),
    WIFI(7, "WIFI"),
    Ethernet(8, "Ethernet"),
    /**
     * NONE's flag sits far outside the 1 to 8 range of the real kinds.
     */
    NONE(9999, "none");

    private String value;
    private int flag;

    ConcreteNetworkType(int flag, String value) {
        this.flag = flag;
        this.value = value;
    }

    public int flag() {
        return flag;
    }

    public String value() {
        return value;
    }

    /**
     * Maps a label to its type, ignoring case. Any other text, including null or empty, yields
     * NONE.
     */
    public static ConcreteNetworkType getNetwork(String txt){
        // NONE's own label is never tested, so "none" reaches NONE through this starting value.
        ConcreteNetworkType ret = NONE;

        // Checking emptiness first keeps a null input away from equalsIgnoreCase, which would
        // otherwise throw.
        if (TextUtils.isEmpty(txt)){
            ret = NONE;
        } else if (txt.equalsIgnoreCase(MOBILE_2G.value)){
            ret = MOBILE_2G;
        }  else if (txt.equalsIgnoreCase(MOBILE_3G.value)){
            ret = MOBILE_3G;
        }  else if (txt.equalsIgnoreCase(MOBILE_4G.value)){
            ret = MOBILE_4G;
        }  else if (txt.equalsIgnoreCase(MOBILE_5G.value)){
            ret = MOBILE_5G;
        }  else if (txt.equalsIgnoreCase(WIFI.value)){
            ret = WIFI;
        }  else if (txt.equalsIgnoreCase(WWAN.value)){
            ret = WWAN;
        }  else if (txt.equalsIgnoreCase(Cellular.value)){
            ret = Cellular;
        } else if (txt.equalsIgnoreCase(Ethernet.value)){
            ret = Ethernet;
        }

        return ret;
    }
}
