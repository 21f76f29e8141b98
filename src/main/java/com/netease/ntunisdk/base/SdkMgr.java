/*
 * The game calls init once with its activity, after setting its props. init publishes the manager,
 * makes the main channel, registers GetDeviceRank, and makes and inits the location plug-in with
 * the props copied as its config. Extend calls try the registered functions first and fall through
 * to the plug-in. Permission results, stop, resume and exit also go to the plug-in, so each of
 * them needs init to have run. Replies reach the game only through the listener.
 */
package com.netease.ntunisdk.base;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.netease.ntunisdk.LbsPermissionUtil;
import com.netease.ntunisdk.SdkAmapLocation;
import com.netease.ntunisdk.ngbillingassistant.ExtendFuncManager;
import com.netease.ntunisdk.ngbillingassistant.GetDeviceRank;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The game's entry to the SDK. The game makes one, sets its props and features, then calls
 * {@link #init(Context)} from its activity: the main channel is made, the location plug-in is made
 * and inited, and the device-rank call is registered. The game's extend calls (JSON with a
 * "methodId") go to a registered function or else to the plug-in, and every reply comes back
 * through the listener that the game sets. The game passes on its lifecycle and permission results.
 */
public class SdkMgr {
    private static final String TAG = "UniSDK SdkMgr";
    private static final String BASE_VERSION = "1.0.0";

    /** Gets every reply of the SDK's extend calls, as JSON, on the thread that gives it. */
    public interface OnExtendFuncListener {
        void onExtendFuncCall(String json);
    }

    /**
     * volatile, so a manager published by init on one thread is seen by getInst on another.
     */
    private static volatile SdkMgr sInst;

    /**
     * Synchronized wrappers, because props and features may be set and read from several threads.
     */
    private final Map<String, String> props = Collections.synchronizedMap(new HashMap<String, String>());
    private final Set<String> features = Collections.synchronizedSet(new HashSet<String>());
    private final ExtendFuncManager extendFuncManager = new ExtendFuncManager();
    private Context ctx;
    private SdkBase main;
    private SdkBase plugin;
    private volatile OnExtendFuncListener listener;

    /** The inited manager; null before {@link #init(Context)}. */
    public static SdkMgr getInst() {
        return sInst;
    }

    public static String getBaseVersion() {
        return BASE_VERSION;
    }

    /** The start. ctx is the game's activity, which permission requests and replies need. */
    public void init(Context ctx) {
        this.ctx = ctx;
        // The manager is published before the plug-in is made and inited, so getInst already
        // returns it during those calls.
        sInst = this;
        main = new SdkBase(ctx);
        extendFuncManager.register(new GetDeviceRank());
        plugin = new SdkAmapLocation(ctx);
        // The props are copied at this point, so props set after init never reach the plug-in's
        // config.
        plugin.doSepcialConfigVal(new JSONObject(props));
        // With a null listener, the plug-in's init result is not waited for here.
        plugin.init(null);
    }

    public void setExtendFuncListener(OnExtendFuncListener listener) {
        this.listener = listener;
    }

    void onExtendFuncCall(String json) {
        // The listener is read once into a local, so the null check and the call use the same
        // listener even if it is changed in between.
        OnExtendFuncListener l = listener;
        if (null != l) {
            l.onExtendFuncCall(json);
        }
    }

    /** A registered function answers its methodId (in any case); every other call goes to the plug-in. */
    public void extendFunc(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // A call is consumed here only when the manager reports it handled; the main channel
            // is the one passed along.
            if (extendFuncManager.extendFunc(obj.optString("methodId"), obj, main, ctx)) {
                return;
            }
        } catch (JSONException e) {
            // Malformed JSON is logged and still passed to the plug-in unchanged.
            UniSdkUtils.w(TAG, "extendFunc -> e: " + e.getMessage());
        }
        plugin.extendFunc(json);
    }

    /** The game's activity passes its permission results here. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String result = LbsPermissionUtil.onRequestPermissionsResult(requestCode);
        if (null != result) {
            // The stored JSON goes straight to the plug-in and skips the registered functions.
            plugin.extendFunc(result);
        }
    }

    public void sdkOnStop() {
        plugin.sdkOnStop();
    }

    public void sdkOnResume() {
        plugin.sdkOnResume();
    }

    public void exit() {
        plugin.exit();
    }

    public void setPropStr(String key, String value) {
        props.put(key, value);
    }

    public void setPropInt(String key, int value) {
        props.put(key, String.valueOf(value));
    }

    public String getPropStr(String key) {
        return props.get(key);
    }

    public String getPropStr(String key, String def) {
        String value = props.get(key);
        // A missing value and an empty one both give def: with "" stored, getPropStr(key, "x")
        // returns "x".
        return TextUtils.isEmpty(value) ? def : value;
    }

    public void setFeature(String name, boolean on) {
        if (on) {
            features.add(name);
        } else {
            features.remove(name);
        }
    }

    public boolean hasFeature(String name) {
        return features.contains(name);
    }

    /** The device's id: the Android id. */
    public String getUdid() {
        // Uses the context from init, so init has to run first.
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
