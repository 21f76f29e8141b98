/*
 * Lets a page tell its flow, by a CUSTOM_CODE, that the user left it.
 */
package com.netease.epay.sdk.base.api;

import com.netease.epay.sdk.base.error.ErrorConstant;

/**
 * A page that reports to its flow when the user leaves it.
 */
public interface IDemotePage {
    void exitNotify(ErrorConstant.CUSTOM_CODE code);
}
