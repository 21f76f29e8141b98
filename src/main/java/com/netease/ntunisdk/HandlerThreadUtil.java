/*
 * Creates one started HandlerThread on first use. The synchronized getter keeps two first callers
 * from starting two threads, and every later caller gets the same one.
 */
package com.netease.ntunisdk;

import android.os.HandlerThread;

/**
 * The one worker thread of the SDK, started on first use.
 */
public class HandlerThreadUtil {
    private static HandlerThread sWorker;

    public static synchronized HandlerThread getWorkerThread() {
        if (null == sWorker) {
            sWorker = new HandlerThread("UniSDK-worker");
            sWorker.start();
        }
        return sWorker;
    }
}
