package com.netease.epay.sdk.base.datacoll;

import com.netease.epay.sdk.datac.DataPointCaches;

import java.util.Map;

/**
 * Tracking of the pages (category, page, module, position, event): kept in memory, sent nowhere.
 */
public class EpayDaTrackUtil {

    public static void trackEvent(String category, String page, String module, String position, String eventId, Map<String, String> extras) {
        DataPointCaches.add(eventId, category, page, module, position, extras != null ? extras.toString() : null);
    }
}
