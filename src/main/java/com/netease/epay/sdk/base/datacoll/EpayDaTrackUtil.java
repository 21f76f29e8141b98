/*
 * Passes page tracking events into the in-memory DataPointCaches.
 */
package com.netease.epay.sdk.base.datacoll;

import com.netease.epay.sdk.datac.DataPointCaches;

import java.util.Map;

/**
 * Page tracking (event, page, action, block, category and extras), kept with the other tracking
 * points in memory.
 */
public class EpayDaTrackUtil {

    public static void trackEvent(String eventId, String pageId, String actionId, String blockId, String category, Map<String, String> extra) {
        // The extras go in as one String.valueOf text: a map holding a=1 becomes "{a=1}", and a
        // null map becomes "null".
        DataPointCaches.add(eventId, pageId, actionId, blockId, category, String.valueOf(extra));
    }
}
