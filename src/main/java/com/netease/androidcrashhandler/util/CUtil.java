/*
 * Helpers for the main thread: checks whether the caller is on it, and queues work to it.
 */
package com.netease.androidcrashhandler.util;

import android.os.Handler;
import android.os.Looper;

public class CUtil {
    /**
     * Bound to the main looper when the class loads, so tasks run there whatever thread posts
     * them.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static boolean isMainThread() {
        // A thread with no looper gets null here, which is never the main looper, so the answer is
        // false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Posts the task to the main thread's queue, even when called there.
     */
    public static void runOnMainThread(Runnable task) {
        sMainHandler.post(task);
    }
}
