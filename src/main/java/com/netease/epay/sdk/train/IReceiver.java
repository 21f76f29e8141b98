/*
 * A receiver gets either one success call with the data or one fall call that decides whether a
 * failure is shown, and Train makes both calls.
 */
package com.netease.epay.sdk.train;

import com.netease.epay.sdk.base.network.NewBaseResponse;

/**
 * What a page does with the answer of a {@link Train} task.
 */
public abstract class IReceiver<T> {

    /** Why a request failed: the server refused it, or it did not get through. */
    public enum OtherCase {
        SERVER, NETWORK
    }

    /** True when the failure is taken care of here; else the train shows it. */
    protected boolean fall(NewBaseResponse response, OtherCase otherCase) {
        // The default is false, so unless a subclass overrides this, every failure ends as the
        // train's toast.
        return false;
    }

    protected abstract void success(T data);
}
