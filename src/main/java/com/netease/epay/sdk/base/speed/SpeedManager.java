/*
 * An eagerly built singleton that remembers the package name given to initSpeedManagerConfig and
 * logs it. Each later call overwrites it.
 */
package com.netease.epay.sdk.base.speed;

import com.netease.epay.sdk.base.util.LogUtil;

/**
 * Timing of the host app's flows: notes which app it times.
 */
public class SpeedManager {
    private static final SpeedManager INSTANCE = new SpeedManager();
    private String packageName;

    public static SpeedManager getInstance() {
        return INSTANCE;
    }

    public void initSpeedManagerConfig(String packageName) {
        this.packageName = packageName;
        LogUtil.v("speed config for " + packageName);
    }
}
