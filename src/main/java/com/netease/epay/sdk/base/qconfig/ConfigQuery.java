/*
 * Keeps the server's SDK config in a map behind a singleton and answers lookups from it. preInit
 * clears the map. sync fetches query_sdk_config.htm without a loading dialog; on success it merges
 * the answer, copies the static page addresses into BaseData and then calls back. Every map access
 * holds the instance lock, including the merge done in the callback.
 */
package com.netease.epay.sdk.base.qconfig;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.network.HttpClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The config that the payment server gives ({@code query_sdk_config.htm}); a key that it has not
 * given answers with the caller's default. Its page addresses (help, customer service, the card
 * number guide) go to {@link BaseData}.
 */
public class ConfigQuery {
    private static final ConfigQuery INSTANCE = new ConfigQuery();
    private static final Gson GSON = new Gson();
    /**
     * Config entries by key as parsed from the answer; queryCfg reads some entries as nested maps.
     */
    private final Map<String, Object> configs = new HashMap<>();

    public static ConfigQuery getInstance() {
        return INSTANCE;
    }

    /** Forgets the config of an earlier session until the next sync. */
    public synchronized void preInit() {
        // Merges in sync never remove keys, so this is the only way old keys go away.
        configs.clear();
    }

    public void sync(Context context, JSONObject body, final ISyncCallBack callBack) {
        // A plain Context gives a null activity; the request still runs, and the callbacks get a
        // null activity.
        FragmentActivity act = context instanceof FragmentActivity ? (FragmentActivity) context : null;
        HttpClient.startRequest("query_sdk_config.htm", body, true, act, new NetCallback<SdkDmConfigs>() {
            @Override
            public void success(FragmentActivity activity, SdkDmConfigs data) {
                synchronized (ConfigQuery.this) {
                    // putAll overwrites keys of the same name and keeps the others from earlier
                    // syncs.
                    if (data.configs != null) {
                        configs.putAll(data.configs);
                    }
                }
                StaticUrlsConfig urls = new StaticUrlsConfig();
                // Reads the map after the merge, so the addresses come from this answer; each
                // successful sync reassigns all three BaseData fields.
                queryCfg("epaysdk_static_urls", urls);
                BaseData.queryCardGuideUrl = urls.queryUrl("queryCardGuideUrl", null);
                BaseData.helpMainUrl = urls.queryUrl("helpMainUrl", null);
                BaseData.onlineCustomerServiceUrl = urls.queryUrl("onlineCustomerServiceUrl", null);
                // callBack hears only of success; a refusal or a network failure never calls it.
                if (callBack != null) {
                    callBack.success(data);
                }
            }

            @Override
            public void onUnhandledFail(FragmentActivity activity, com.netease.epay.sdk.base.network.NewBaseResponse response) {
                // the defaults stay
            }
        });
    }

    /** The entry under key as text, or null. */
    public synchronized String query(String key) {
        Object value = configs.get(key);
        // Entries that are not strings come back as their String.valueOf text.
        return value != null ? String.valueOf(value) : null;
    }

    /** The addresses under key go into target. */
    @SuppressWarnings("unchecked")
    public synchronized void queryCfg(String key, StaticUrlsConfig target) {
        Object value = configs.get(key);
        // Only a map entry is copied; any other value, or none, leaves target unchanged. Addresses
        // already in target under the same key are replaced.
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                target.urls.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
    }

    /** The entry under key in the type of defaultValue, or defaultValue. */
    public synchronized Object queryCfg(String key, Object defaultValue) {
        Object value = configs.get(key);
        // A missing entry gives defaultValue; a null defaultValue gives the raw entry, since there
        // is no class to convert to.
        if (value == null || defaultValue == null) {
            return value != null ? value : defaultValue;
        }
        // Converts by a Gson round trip into defaultValue's class, e.g. a default of Boolean.FALSE
        // yields a Boolean. An entry that Gson cannot convert throws out of this method.
        return GSON.fromJson(GSON.toJsonTree(value), defaultValue.getClass());
    }
}
