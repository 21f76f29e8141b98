/*
 * A name-to-address table read from the synced config, with a caller-given fallback for each
 * lookup.
 */
package com.netease.epay.sdk.base.qconfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The config entry "epaysdk_static_urls": addresses of pages by name.
 */
public class StaticUrlsConfig {
    public Map<String, String> urls = new HashMap<>();

    public String queryUrl(String key, String def) {
        String url = urls != null ? urls.get(key) : null;
        // A null map, a missing key and an empty address all give def; e.g. urls holding a → ""
        // makes queryUrl("a", d) return d.
        return url != null && !url.isEmpty() ? url : def;
    }
}
