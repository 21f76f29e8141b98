/*
 * A logging pass-through: startActivity writes the intent's action at info level, then starts the
 * activity with the intent as given.
 */
package com.netease.ntunisdk.modules.personalinfolist;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * The calls through which the SDK leaves the game for system pages are logged here (for the list
 * of what the SDK does with personal info), then made.
 */
public class HookManager {
    private static final String TAG = "UniSDK HookManager";

    public static void startActivity(Activity activity, Intent intent) {
        // An intent without an action logs as "null".
        Log.i(TAG, "startActivity: " + intent.getAction());
        activity.startActivity(intent);
    }
}
