package com.netease.epay.sdk;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.network.INetCallback;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.util.ToastUtil;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Answer of a request to the payment server, on the main thread. A success is parsed into T (the
 * type argument that the subclass gives); a failure goes to {@link #parseFailureBySelf} and, unless
 * that takes it, to {@link #onUnhandledFail}, which shows the server's message.
 */
public abstract class NetCallback<T> implements INetCallback {
    /** The id of the request, as it was sent (header "clientRequestId"), for tracking. */
    public String clientRequestId;

    public abstract void success(FragmentActivity activity, T data);

    public void onResponseArrived() {
    }

    public boolean parseFailureBySelf(NewBaseResponse response) {
        return false;
    }

    public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
        if (activity != null && response != null) {
            ToastUtil.show(activity, response.retdesc);
        }
    }

    public void fail(FragmentActivity activity, NewBaseResponse response) {
        if (!parseFailureBySelf(response)) {
            onUnhandledFail(activity, response);
        }
    }

    /** The T of the subclass, or Object when it gives none. */
    public Type getDataType() {
        for (Class<?> c = getClass(); c != null && c != NetCallback.class; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == NetCallback.class) {
                Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
                return arg instanceof Class || arg instanceof ParameterizedType ? arg : Object.class;
            }
        }
        return Object.class;
    }
}
