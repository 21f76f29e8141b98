/*
 * The base channel that SdkMgr makes. Most lifecycle, login and payment hooks do nothing, init
 * reports success at once, and extendFuncCall is the one path that carries a reply to the game's
 * listener. Channels keep their own config through doConfigVal and their feature flags through
 * setFeature.
 */
package com.netease.ntunisdk.base;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A channel of the game SDK. The base itself is the main channel, with no login or payment of its
 * own; a plug-in such as a location channel extends it. Every reply a channel gives goes through
 * {@link #extendFuncCall(String)} to the game's listener in {@link SdkMgr}.
 */
public class SdkBase {
    private static final String TAG = "UniSDK Base";

    public Context myCtx;
    private final Map<String, Boolean> features = new HashMap<>();
    /** The channel's own config values, read from the config by {@link #doConfigVal}. */
    private final Map<String, String> config = new HashMap<>();

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    public void setFeature(String name, boolean on) {
        features.put(name, on);
    }

    public String getPropStr(String key, String def) {
        String value = config.get(key);
        // Only a missing key gives def; a stored "" comes back as "", unlike SdkMgr.getPropStr
        // with a default.
        return null == value ? def : value;
    }

    /** Keeps the config's value of key, when the config has one, as this channel's own. */
    protected void doConfigVal(JSONObject cfg, String key) {
        // A key absent from cfg leaves any earlier value in place, and a present value, whether
        // number or string, is stored in its string form.
        if (cfg.has(key)) {
            config.put(key, cfg.optString(key));
        }
    }

    /** Called with the game's config at init: a channel reads the keys it needs. */
    protected void doSepcialConfigVal(JSONObject cfg) {
    }

    public void init(OnFinishInitListener listener) {
        if (null != listener) {
            // Success is reported synchronously, before init returns, and a null listener is
            // allowed.
            listener.finishInit(0);
        }
    }

    public void extendFunc(String json) {
    }

    public void extendFuncCall(String json) {
        UniSdkUtils.i(TAG, "extendFuncCall: " + json);
        // This needs SdkMgr.init to have run, since getInst is null before it.
        SdkMgr.getInst().onExtendFuncCall(json);
    }

    /** Keeps a client log line (the log of the SDK's steps) in the device log. */
    public void saveClientLog(String category, String log) {
        UniSdkUtils.i(TAG, "clientLog " + category + ": " + log);
    }

    public String getLoginSession() {
        // The base has no login, so the session and the uid are empty.
        return "";
    }

    public String getLoginUid() {
        return "";
    }

    public void login() {
    }

    public void logout() {
    }

    public void checkOrder(OrderInfo info) {
    }

    public void setFloatBtnVisible(boolean visible) {
    }

    public void openManager() {
    }

    public void upLoadUserInfo() {
    }

    public String getChannel() {
        return "base";
    }

    public String getSDKVersion() {
        // The reported version is the manager's base version, which also serves as the UniSDK
        // version below.
        return SdkMgr.getBaseVersion();
    }

    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    public void sdkOnStop() {
    }

    public void sdkOnResume() {
    }

    public void exit() {
    }
}
