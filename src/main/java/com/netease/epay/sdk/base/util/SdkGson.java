/*
 * Holds one Gson with default settings; Gson is thread-safe, so callers can share it.
 */
package com.netease.epay.sdk.base.util;

import com.google.gson.Gson;

/**
 * The one Gson of the payment module.
 */
public class SdkGson {
    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }
}
