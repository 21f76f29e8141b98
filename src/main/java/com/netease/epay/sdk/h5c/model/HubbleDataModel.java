/*
 * Plain holder of tracking fields; ButtonModel.getHubbleData merges a button's copy over its
 * dialog's copy, field by field.
 */
package com.netease.epay.sdk.h5c.model;

import java.util.Map;

/**
 * Tracking data that a page's init data gives for a dialog or a button.
 */
public class HubbleDataModel {
    public Map<String, Object> extras;
    public String category;
    public String page;
    public String module;
    public String position;
    public String eventId;
}
