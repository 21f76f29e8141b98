/*
 * Reads and writes booleans in one private preferences file; saveBoolean uses apply, so the value
 * is readable in memory at once and reaches disk later.
 */
package com.netease.epay.sdk.base.util;

import android.content.Context;

/**
 * The SDK's own settings on the device.
 */
public class SharedPreferencesUtil {
    private static final String NAME = "epaysdk_preferences";

    public static boolean readBoolean(Context context, String key, boolean def) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(key, def);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
