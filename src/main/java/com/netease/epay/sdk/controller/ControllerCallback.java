/*
 * Lets a routed controller hand its ending result back to whoever started it.
 */
package com.netease.epay.sdk.controller;

/**
 * What a caller of {@link ControllerRouter#route} hears when the controller ends.
 */
public interface ControllerCallback {
    void dealResult(ControllerResult result);
}
