/*
 * Keeps two in-memory lists for the process: tracking points and controller steps. Every method is
 * synchronized on the class, so any thread may add. Readers get a copy or a string, never the live
 * list.
 */
package com.netease.epay.sdk.datac;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracking points and error reports of this run, kept in memory (nothing is sent). The controller
 * steps show how a flow got where it is.
 */
public class DataPointCaches {
    private static final List<String> POINTS = new ArrayList<>();
    private static final List<String> CONTROLLER_STEPS = new ArrayList<>();

    public static synchronized void add(String kind, String... values) {
        // Stored as the kind, a colon, then the values joined with "|"; for example, add("watch",
        // "a", "b") keeps "watch:a|b", and a null value is written as the text null.
        POINTS.add(kind + ":" + TextUtils.join("|", values));
    }

    public static synchronized List<String> getPoints() {
        return new ArrayList<>(POINTS);
    }

    public static synchronized void addControllerStep(String step) {
        CONTROLLER_STEPS.add(step);
    }

    public static synchronized String getControllerSteps() {
        return CONTROLLER_STEPS.toString();
    }
}
