/*
 * Describes the back-intercept dialog given in page init data and tells whether it can be shown.
 */
package com.netease.epay.sdk.h5c.model;

import java.util.List;

/**
 * The back-intercept dialog of a page: title, content, buttons, tracking data, and the
 * tracking of the back key itself (backButton).
 */
public class DialogDataModel {
    public String title;
    public String content;
    public List<ButtonModel> buttons;
    public HubbleDataModel hubble;
    public ButtonModel backButton;

    public boolean hasBackButtonHubble() {
        // True only when backButton exists and carries its own tracking data.
        return backButton != null && backButton.hasHubbleData();
    }

    /** A dialog without content or without a buttons list is not shown. */
    public boolean invalid() {
        // An empty buttons list still counts as valid; only a null list or null content fails.
        return content == null || buttons == null;
    }
}
