/*
 * Each acquireSingleWifiList2 call replaces the cached array that getArray returns, so getArray
 * gives the last read, or an empty array before the first one.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * The Wi-Fi networks around the device (from the last scan), sent with each location request.
 */
public class WifiListUtil {
    private static JSONArray sLast = new JSONArray();

    /** Reads the scan results now, as [{ssid, bssid, level}], and keeps them for getArray. */
    public static JSONArray acquireSingleWifiList2(Context ctx) {
        JSONArray list = new JSONArray();
        try {
            WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> scans = wifi.getScanResults();
            // A null result counts as no networks.
            for (ScanResult one : null == scans ? Collections.<ScanResult>emptyList() : scans) {
                JSONObject obj = new JSONObject();
                obj.put("ssid", one.SSID);
                obj.put("bssid", one.BSSID);
                obj.put("level", one.level);
                list.put(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cache is replaced even after a failure, holding only the networks added before it.
        sLast = list;
        return list;
    }

    public static JSONArray getArray() {
        // The cached array itself is returned, not a copy.
        return sLast;
    }
}
