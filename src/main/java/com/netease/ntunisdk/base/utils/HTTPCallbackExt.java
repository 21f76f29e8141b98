/*
 * Callback type through which HTTPQueue hands back the outcome of each queued request.
 */
package com.netease.ntunisdk.base.utils;

/**
 * Gets the answer of a queued request: the body, or "" when the request failed, with the item's
 * transParam. The return value is unused by the queue.
 */
public interface HTTPCallbackExt {
    boolean processResult(String ret, String transParam);
}
