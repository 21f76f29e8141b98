/*
 * Records the entered page's simple class name, for example "enter:RiskActivity", as a controller
 * step in the data point cache. The single instance holds no state.
 */
package com.netease.epay.sdk.stable;

import android.app.Activity;

import com.netease.epay.sdk.datac.DataPointCaches;

/**
 * Notes each entry into the SDK, for the error reports.
 */
public class StableManager {
    private static final StableManager INSTANCE = new StableManager();

    public static StableManager getInstance() {
        return INSTANCE;
    }

    public void enter(Activity activity) {
        DataPointCaches.addControllerStep("enter:" + activity.getClass().getSimpleName());
    }
}
