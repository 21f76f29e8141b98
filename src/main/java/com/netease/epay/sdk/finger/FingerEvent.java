/*
 * A BaseEvent built from only a code and a message, which FingerController.deal passes on to its
 * callback or to exitSDK.
 */
package com.netease.epay.sdk.finger;

import com.netease.epay.sdk.base.event.BaseEvent;

/**
 * The end of a fingerprint step, for the finger controller.
 */
public class FingerEvent extends BaseEvent {

    public FingerEvent(String code, String msg) {
        super(code, msg);
    }
}
