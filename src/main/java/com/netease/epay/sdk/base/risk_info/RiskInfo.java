/*
 * Captures the device model, the Android release and the host package once, at creation, and turns
 * them into a flat JSON object for the server. The values never change after that.
 */
package com.netease.epay.sdk.base.risk_info;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the device tells the server's risk control: model, system and the app.
 */
public class RiskInfo {
    private final String model;
    private final String osVersion;
    private final String packageName;

    /**
     * Private, so instances come only from createRiskInfo and always describe the running device
     * and app.
     */
    private RiskInfo(String model, String osVersion, String packageName) {
        this.model = model;
        this.osVersion = osVersion;
        this.packageName = packageName;
    }

    public static RiskInfo createRiskInfo(Context context) {
        return new RiskInfo(Build.MODEL, Build.VERSION.RELEASE, context.getPackageName());
    }

    public JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value drops the key, so a missing model or release leaves its
        // key out instead of writing null.
        return new JSONObject().put("model", model).put("osVersion", osVersion).put("packageName", packageName);
    }
}
