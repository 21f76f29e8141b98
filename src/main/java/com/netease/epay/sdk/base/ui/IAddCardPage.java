/*
 * Pages that add a card implement gotoH5 to open the web page at path.
 */
package com.netease.epay.sdk.base.ui;

/**
 * A page that adds a card and can show the server's web pages of it (path).
 */
public interface IAddCardPage {
    void gotoH5(String path);
}
