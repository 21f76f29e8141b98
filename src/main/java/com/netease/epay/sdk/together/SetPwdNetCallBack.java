/*
 * Turns the answer of the set-password request into exactly one goNextStep call: false on success,
 * true after an unhandled failure.
 */
package com.netease.epay.sdk.together;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.network.NewBaseResponse;

/**
 * Answer of set_short_pay_pwd.htm: the flow goes on either way; hasForget says that the password
 * was not kept (the server refused it), after its message.
 */
public abstract class SetPwdNetCallBack extends NetCallback<Object> {
    private final FragmentActivity activity;

    public SetPwdNetCallBack(FragmentActivity activity) {
        this.activity = activity;
    }

    protected abstract void goNextStep(boolean hasForget);

    @Override
    public void success(FragmentActivity act, Object data) {
        goNextStep(false);
    }

    @Override
    public void onUnhandledFail(FragmentActivity act, NewBaseResponse response) {
        // The base handling runs first, with the stored activity when the callback brings none,
        // and only then does the flow go on.
        super.onUnhandledFail(act != null ? act : activity, response);
        goNextStep(true);
    }
}
