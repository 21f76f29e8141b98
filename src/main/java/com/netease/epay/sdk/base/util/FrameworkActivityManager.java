/*
 * Keeps a process-wide stack of open activities in one instance, which pages push onto and pop off
 * themselves; queries and finishing walk it from the oldest to the newest. A separate keep list is
 * filled and queried through its own methods, and none of the finishing methods read it. Every
 * read or edit of the lists holds the instance lock, while finish() is called outside the lock on
 * a copied list, so a page that pops itself cannot disturb the walk.
 */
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
        // Duplicates are not checked; pushing the same page twice leaves two entries.
        activities.add(activity);
    }

    public synchronized void pop(Activity activity) {
        // Removes only the first matching entry and does nothing if the page is absent.
        activities.remove(activity);
    }

    public void popActivity(Activity activity) {
        pop(activity);
    }

    /** Pages that stay when a flow above them closes its own; kept apart for that. */
    private final List<Activity> keep = new ArrayList<>();

    /**
     * Changes only the keep list; the page stays on the stack.
     */
    public synchronized void setTempKeepActivityClass(Activity activity) {
        keep.add(activity);
    }

    public synchronized void removeTempKeepActivityClass(Activity activity) {
        keep.remove(activity);
    }

    public synchronized boolean isTempKeep(Object page) {
        return keep.contains(page);
    }

    public synchronized Activity currentActivity() {
        // The newest page pushed, even if it is already finishing; null when the stack is empty.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** The open pages of the type; a page that is finishing is no longer counted. */
    public synchronized int sizeOfActivity(Class<?> type) {
        int n = 0;
        for (Activity a : activities) {
            // isInstance also counts subclasses of the type.
            if (type.isInstance(a) && !a.isFinishing()) {
                n++;
            }
        }
        return n;
    }

    public synchronized boolean isExistTargetClass(Class<?> type) {
        return sizeOfActivity(type) > 0;
    }

    /** Finishes the oldest open page of the type and every page above it. */
    public void popAndFinishAboveTargetClass(Class<?> type) {
        List<Activity> above = new ArrayList<>();
        synchronized (this) {
            for (Activity a : activities) {
                // After the first live match, every later page is taken whatever its type or
                // state. Example: stack [A, B1, C, B2] with type B takes [B1, C, B2] and leaves
                // [A].
                if (!above.isEmpty() || (type.isInstance(a) && !a.isFinishing())) {
                    above.add(a);
                }
            }
            // The pages leave the stack before they are finished, including any already finishing
            // that the loop below skips.
            activities.removeAll(above);
        }
        for (Activity a : above) {
            if (!a.isFinishing()) {
                a.finish();
            }
        }
    }

    /** Closes the open pages of one kind (a flow's pages). */
    public void finishActivities(Class<?> type) {
        List<Activity> all;
        synchronized (this) {
            // Unlike popAndFinishAboveTargetClass, the pages stay on the stack until they pop
            // themselves.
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
