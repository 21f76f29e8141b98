/*
 * Records business tracking events. Every public method funnels into track, which stores the event
 * id and values in DataPointCaches and logs them. init only keeps the config, whose debug flag
 * decides the logging.
 */
package com.netease.epay.sdk.datac;

import com.netease.epay.sdk.base.util.LogUtil;

/**
 * Business tracking: kept by {@link DataPointCaches} and logged.
 */
public class DATrackUtil {
    private static DataCollectInit config;

    public static void init(android.content.Context context, DataCollectInit init) {
        config = init;
        LogUtil.d("DATrackUtil", "init " + init);
    }

    public static void trackEvent(String eventId, String category, String blockId, java.util.Map<String, String> extras) {
        // extras is flattened into one value with Map.toString; a null map stays null.
        track(eventId, category, blockId, extras != null ? extras.toString() : null);
    }

    public static void trackSuggestActionOccur(String eventId, String code, String desc) {
        track(eventId, code, desc);
    }

    public static void trackEventWithBizType(String eventId, String category, String blockId, String bizType) {
        track(eventId, category, blockId, bizType);
    }

    public static void trackOperationEvent(String eventId, String category, String blockId, String result, String reason) {
        track(eventId, category, blockId, result, reason);
    }

    private static void track(String eventId, String... values) {
        DataPointCaches.add(eventId, values);
        // Logs when init has not run yet or the config has debug on; the store above happens
        // either way.
        if (config == null || config.debug) {
            LogUtil.d("DATrackUtil", eventId + " " + java.util.Arrays.toString(values));
        }
    }
}
