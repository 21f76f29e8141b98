package com.netease.epay.sdk.datac;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracking points and error reports of this run, kept in memory (nothing is sent). The controller
 * steps show how a flow got where it is.
 */
public class DataPointCaches {
    private static final int MAX = 200;
    private static final List<String> POINTS = new ArrayList<>();
    private static final List<String> CONTROLLER_STEPS = new ArrayList<>();

    public static synchronized void add(String kind, String... values) {
        if (POINTS.size() == MAX) {
            POINTS.remove(0);
        }
        POINTS.add(kind + ":" + String.join("|", values));
    }

    public static synchronized List<String> getPoints() {
        return new ArrayList<>(POINTS);
    }

    public static synchronized void addControllerStep(String step) {
        if (CONTROLLER_STEPS.size() == MAX) {
            CONTROLLER_STEPS.remove(0);
        }
        CONTROLLER_STEPS.add(step);
    }

    public static synchronized String getControllerSteps() {
        return CONTROLLER_STEPS.toString();
    }
}
