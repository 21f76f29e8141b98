/*
 * A bare holder of the server's entries; the map stays null until set.
 */
package com.netease.epay.sdk.base.qconfig;

import java.util.Map;

/**
 * The server's config entries, by key.
 */
public class SdkDmConfigs {
    public Map<String, Object> configs;
}
