/*
 * Adds one wallet event to DataPointCaches, with extras flattened by Map.toString into a form like
 * {a=1, b=2}; null extras stay null.
 */
package com.netease.epay.sdk.util;

import com.netease.epay.sdk.datac.DataPointCaches;

import java.util.Map;

/**
 * Tracking of the wallet pages: kept in memory, sent nowhere.
 */
public class WalletDATrackUtil {

    public static void trackCommonData(String eventId, String category, String page, Map<String, String> extras) {
        DataPointCaches.add(eventId, category, page, extras != null ? extras.toString() : null);
    }
}
