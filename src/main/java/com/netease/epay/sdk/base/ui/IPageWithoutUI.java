package com.netease.epay.sdk.base.ui;

/**
 * A page that only does work for a controller and shows nothing of its own.
 */
public interface IPageWithoutUI {
    /** The route name of the controller that it works for. */
    String getControllerAction();
}
