/*
 * Writes a numeric result code and its message into a reply JSON.
 */
package com.netease.ntunisdk.ngbillingassistant;

import org.json.JSONObject;

/**
 * Result codes of the extend functions, written into a reply as respCode and respMsg.
 */
public class ExtendCode {
    public static final int SUCCESS = 0;
    public static final int UNKNOWN_ERROR = 10000;

    public static void formatResult(JSONObject result, int code) {
        try {
            result.put("respCode", code);
            // Only SUCCESS maps to "suc"; every other code, not just UNKNOWN_ERROR, gets "unknown
            // error".
            result.put("respMsg", SUCCESS == code ? "suc" : "unknown error");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
