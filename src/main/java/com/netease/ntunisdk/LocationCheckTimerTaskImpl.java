/*
 * Counts its runs and ends the wait on the first run where either the Android fix is valid or the
 * count reaches the limit.
 */
package com.netease.ntunisdk;

/**
 * The recheck of a poor AMap fix, run each second: once the Android fix is valid, or after
 * maxRecheckTimes runs, the timer stops and the held fix is answered.
 */
public class LocationCheckTimerTaskImpl extends java.util.TimerTask {
    private final SdkAmapLocation inst;
    private final int maxRecheckTimes;
    private int times;

    public LocationCheckTimerTaskImpl(SdkAmapLocation inst, int maxRecheckTimes) {
        this.inst = inst;
        this.maxRecheckTimes = maxRecheckTimes;
    }

    @Override
    public void run() {
        // The count goes up before the test. With a limit of 3, the third run always stops the
        // wait, and a limit of 0 or 1 stops it on the first run. The task is cancelled before the
        // answer is given.
        if (++times >= maxRecheckTimes || SdkAmapLocation.checkValid(inst.getAndroidLocation())) {
            inst.cancelTimerTask();
            inst.executeLocationReturn();
        }
    }
}
