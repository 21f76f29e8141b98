/*
 * Splits a controller result in two. A pass hands result.obj to the subclass, and a failure shows
 * result.msg on the activity given at construction.
 */
package com.netease.epay.sdk.base.simpleimpl;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.util.ToastUtil;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerResult;

/**
 * The end of a face check: a pass goes to {@link #success}; otherwise its message is shown.
 */
public abstract class SimpleFaceCallback implements ControllerCallback {
    protected final FragmentActivity activity;

    public SimpleFaceCallback(FragmentActivity activity) {
        this.activity = activity;
    }

    public abstract void success(Object obj);

    @Override
    public void dealResult(ControllerResult result) {
        if (result.isSuccess) {
            success(result.obj);
        } else {
            ToastUtil.show(activity, result.msg);
        }
    }
}
