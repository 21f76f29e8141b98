/*
 * Posts a task to one shared main-thread Handler, after an optional delay in milliseconds.
 */
package com.netease.epay.sdk.base.util;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

/**
 * Runs work of a fragment on the main thread, dropped if the fragment has left its page by then.
 */
public class UIDispatcher {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Fragment fragment, Runnable task) {
        runOnUiThread(fragment, task, 0);
    }

    public static void runOnUiThread(final Fragment fragment, final Runnable task, long delayMs) {
        MAIN.postDelayed(() -> {
            // isAdded is checked when the task runs, not when it is posted, so a fragment detached
            // during the delay silently skips it.
            if (fragment.isAdded()) {
                task.run();
            }
        }, delayMs);
    }
}
