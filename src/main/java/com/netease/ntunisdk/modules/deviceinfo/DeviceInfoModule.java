/*
 * Answers device and app identifiers synchronously from extendFunc, choosing the value by the
 * methodId field of the JSON request. The per-install id lives in private SharedPreferences and
 * the per-run id in a field set at construction, so it stays the same while ModulesManager keeps
 * this instance.
 */
package com.netease.ntunisdk.modules.deviceinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.netease.ntunisdk.modules.base.BaseModules;
import com.netease.ntunisdk.modules.base.call.IModulesCall;
import com.netease.ntunisdk.modules.base.utils.LogModule;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Module "deviceInfo": answers the ids of the device and the app by methodId, as the returned
 * string ("" when unknown). getUDID: the Android id; getUnisdkDeviceId: an id made on the first
 * run and kept; getTransId: an id of this run; getAppChannel: the app's meta-data "app_channel".
 */
public class DeviceInfoModule extends BaseModules {
    private static final String MODULE = "deviceInfo";
    private static final String VERSION = "1.0.0";
    private static final String TAG = "UNISDK DeviceInfoModule";
    private static final String PREFS = "ntunisdk_device_info";
    private static final String KEY_DEVICE_ID = "unisdk_device_id";
    private static final String META_CHANNEL = "app_channel";
    /**
     * Random per instance, so every getTransId call on this object returns the same value.
     */
    private final String transId = UUID.randomUUID().toString();

    public DeviceInfoModule(Context context, IModulesCall caller) {
        super(context, caller);
    }

    @Override
    public String getModuleName() {
        return MODULE;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public String extendFunc(String callType, String source, String json, Object... params) {
        String value = null;
        try {
            // optString gives "" for a missing methodId, which matches no branch; unparsable JSON
            // throws JSONException, caught below.
            String methodId = new JSONObject(json).optString("methodId");
            if ("getUDID".equals(methodId)) {
                value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else if ("getUnisdkDeviceId".equals(methodId)) {
                value = getUnisdkDeviceId();
            } else if ("getTransId".equals(methodId)) {
                value = transId;
            } else if ("getAppChannel".equals(methodId)) {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // A missing meta-data bundle and a missing key both end as null, and so as "".
                value = info.metaData == null ? null : info.metaData.getString(META_CHANNEL);
            }
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            LogModule.e(TAG, "extendFunc: " + e);
        }
        // An unknown methodId, a caught exception and a null value all end as "", so a caller
        // can't tell them apart.
        return value == null ? "" : value;
    }

    /**
     * synchronized so two first calls on this instance can't each make and store a different id.
     */
    private synchronized String getUnisdkDeviceId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes to disk later, but the in-memory preferences hold the id at once, so a
            // later getString in this process sees it.
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
