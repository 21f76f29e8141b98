/*
 * Holds the tracking setup given to DATrackUtil.init; its fields are read by toString and by the
 * debug check in DATrackUtil.track.
 */
package com.netease.epay.sdk.datac;

/**
 * Where tracking would be sent; kept for the log only.
 */
public class DataCollectInit {
    final boolean loghubEnable;
    final String loghubUrl;
    final boolean batchEnable;
    final int batchSize;
    /**
     * False until debug(true) is called, after which DATrackUtil logs every event.
     */
    boolean debug;

    public DataCollectInit(boolean loghubEnable, String loghubUrl, String token, boolean batchEnable, int batchSize, Class<?> wrapper) {
        this.loghubEnable = loghubEnable;
        this.loghubUrl = loghubUrl;
        this.batchEnable = batchEnable;
        this.batchSize = batchSize;
    }

    public void debug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public String toString() {
        return "DataCollectInit{loghub=" + loghubEnable + " " + loghubUrl + ", batch=" + batchEnable + "/" + batchSize + "}";
    }
}
