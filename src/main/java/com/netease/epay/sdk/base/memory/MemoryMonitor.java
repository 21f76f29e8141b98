/*
 * Takes a snapshot of device and heap memory as text and reports it later, once. getMemoryInfo
 * must run first. sentToSentry sends the stored text and then clears it, so a second call with no
 * new snapshot sends nothing.
 */
package com.netease.epay.sdk.base.memory;

import android.app.ActivityManager;
import android.content.Context;

import com.netease.epay.sdk.base.util.ExceptionUtil;

/**
 * The device's memory at registration, reported once the server's config is known.
 */
public class MemoryMonitor {
    private static final MemoryMonitor INSTANCE = new MemoryMonitor();
    private String memoryInfo;

    public static MemoryMonitor getInstance() {
        return INSTANCE;
    }

    public void getMemoryInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        Runtime rt = Runtime.getRuntime();
        // System figures come from ActivityManager. Heap use is totalMemory minus freeMemory,
        // shown over maxMemory; e.g. a total of 50 with 20 free gives "heap=30/" followed by the
        // maximum.
        memoryInfo = "avail=" + info.availMem + ", total=" + info.totalMem + ", low=" + info.lowMemory
                + ", heap=" + (rt.totalMemory() - rt.freeMemory()) + "/" + rt.maxMemory();
    }

    /**
     * Sends through ExceptionUtil.uploadSentry under the tag EPMEM, and only when a snapshot is
     * waiting.
     */
    public void sentToSentry() {
        if (memoryInfo != null) {
            ExceptionUtil.uploadSentry("EPMEM", memoryInfo);
            memoryInfo = null;
        }
    }
}
