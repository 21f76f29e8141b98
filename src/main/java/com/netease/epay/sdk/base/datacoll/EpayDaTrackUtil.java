package com.netease.epay.sdk.base.datacoll;

import com.netease.epay.sdk.datac.DataPointCaches;

import java.util.Map;

/**
 * Page tracking events (category, page, module, position, event id and extras); kept with the
 * other tracking points, nothing is sent.
 */
public class EpayDaTrackUtil {

    public static void trackEvent(String category, String page, String module, String position, String eventId, Map<String, String> extras) {
        DataPointCaches.add("event", category, page, module, position, eventId, String.valueOf(extras));
    }
}
