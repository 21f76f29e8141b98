package com.netease.epay.sdk.base.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's open pages, newest last.
 */
public class FrameworkActivityManager {
    private static final FrameworkActivityManager INSTANCE = new FrameworkActivityManager();
    private final List<Activity> activities = new ArrayList<>();

    public static FrameworkActivityManager getInstance() {
        return INSTANCE;
    }

    public synchronized void push(Activity activity) {
        activities.add(activity);
    }

    public synchronized void pop(Activity activity) {
        activities.remove(activity);
    }

    public synchronized Activity currentActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public void finishAll() {
        List<Activity> all;
        synchronized (this) {
            all = new ArrayList<>(activities);
        }
        for (Activity a : all) {
            if (!a.isFinishing()) {
                a.finish();
            }
        }
    }
}
