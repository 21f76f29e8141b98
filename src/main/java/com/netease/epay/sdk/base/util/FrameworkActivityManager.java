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

    /** Pages that stay when a flow above them closes its own; kept apart for that. */
    private final List<Activity> keep = new ArrayList<>();

    public synchronized void setTempKeepActivityClass(Activity activity) {
        keep.add(activity);
    }

    public synchronized void removeTempKeepActivityClass(Activity activity) {
        keep.remove(activity);
    }

    public synchronized Activity currentActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** Closes the open pages of one kind (a flow's pages). */
    public void finishActivities(Class<?> type) {
        List<Activity> all;
        synchronized (this) {
            all = new ArrayList<>(activities);
        }
        for (Activity a : all) {
            if (type.isInstance(a) && !a.isFinishing()) {
                a.finish();
            }
        }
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
