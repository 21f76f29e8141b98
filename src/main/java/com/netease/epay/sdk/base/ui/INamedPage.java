/*
 * Pages implement one getter that gives the name used in tracking.
 */
package com.netease.epay.sdk.base.ui;

/**
 * A page that tells its name for tracking.
 */
public interface INamedPage {
    String getPageName();
}
