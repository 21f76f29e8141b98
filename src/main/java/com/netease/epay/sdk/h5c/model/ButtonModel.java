/*
 * Holds a dialog button parsed from page init data and merges its tracking data with its dialog's
 * tracking data.
 */
package com.netease.epay.sdk.h5c.model;

import java.util.HashMap;

/**
 * A dialog button from a page's init data: its text, what it does (operateWay: close, back,
 * redirect_inner, redirect_outer) with operateContent, and its own tracking data.
 */
public class ButtonModel {
    public String text;
    public String operateWay;
    public String operateContent;
    public HubbleDataModel hubble;

    public boolean hasHubbleData() {
        return hubble != null;
    }

    /** The button's tracking data over the dialog's: each field the button leaves empty comes from the dialog. */
    public HubbleDataModel getHubbleData(HubbleDataModel dialog) {
        // With no dialog data, the button's own object is returned as is, not a copy.
        if (dialog == null) {
            return hubble;
        }
        // Each string field takes the button's value when it is non-null; e.g. button page null
        // and dialog page "p" gives "p".
        HubbleDataModel merged = new HubbleDataModel();
        merged.category = hubble.category != null ? hubble.category : dialog.category;
        merged.page = hubble.page != null ? hubble.page : dialog.page;
        merged.module = hubble.module != null ? hubble.module : dialog.module;
        merged.position = hubble.position != null ? hubble.position : dialog.position;
        merged.eventId = hubble.eventId != null ? hubble.eventId : dialog.eventId;
        // Extras are copied dialog first and button second, so a key present in both keeps the
        // button's value; the map is always new, and empty when neither side has extras.
        merged.extras = new HashMap<>();
        if (dialog.extras != null) {
            merged.extras.putAll(dialog.extras);
        }
        if (hubble.extras != null) {
            merged.extras.putAll(hubble.extras);
        }
        return merged;
    }
}
