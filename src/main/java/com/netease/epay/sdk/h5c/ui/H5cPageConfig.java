/*
 * Serializable per-page options passed through fragment arguments; DEFAULT_TITLE is a shared
 * instance with the title bar on.
 */
package com.netease.epay.sdk.h5c.ui;

import java.io.Serializable;

/**
 * How one h5c page opens: its title bar, the callback id of the page that waits for its result,
 * and the init data (JSON) that the page gives its container, e.g. the back-intercept dialog.
 */
public class H5cPageConfig implements Serializable {
    /** A page with the title bar showing the web page's title. */
    public static final H5cPageConfig DEFAULT_TITLE = new H5cPageConfig();

    static {
        // Set once, when the class loads.
        DEFAULT_TITLE.showTitle = true;
    }

    public boolean showTitle;
    public String jsCallbackId;
    /**
     * Kept as a raw JSON string; the fragment hands it to the page's script through
     * getPageInitData.
     */
    public String pageInitDta;
    private String h5cControllerId;

    public void setH5cControllerId(String h5cControllerId) {
        this.h5cControllerId = h5cControllerId;
    }
}
