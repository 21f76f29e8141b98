/*
 * Carries a result from a page to its controller. Every constructor ends in the three-argument
 * one, which sets isSuccess from the code. An event can be built from raw values, a server
 * response or a CUSTOM_CODE.
 */
package com.netease.epay.sdk.base.event;

import android.app.Activity;

import com.netease.epay.sdk.base.error.ErrorConstant;
import com.netease.epay.sdk.base.network.NewBaseResponse;

/**
 * What a page hands to its controller: a code ("000000" is success), a message and the page.
 */
public class BaseEvent {
    public String code;
    public String msg;
    /**
     * Computed once in the constructor; changing code afterwards does not update it.
     */
    public boolean isSuccess;
    public Activity activity;
    public Object obj;

    public BaseEvent(String code, String msg) {
        this(code, msg, null);
    }

    public BaseEvent(String code, String msg, Activity activity) {
        this.code = code;
        this.msg = msg;
        this.activity = activity;
        // Only the exact text 000000 counts; null or any other code, e.g. FC0000, leaves isSuccess
        // false.
        this.isSuccess = "000000".equals(code);
    }

    public BaseEvent(NewBaseResponse response, Activity activity) {
        // A null response gives a null code and message, so the event is a failure.
        this(response != null ? response.retcode : null, response != null ? response.retdesc : null, activity);
    }

    public BaseEvent(ErrorConstant.CUSTOM_CODE customCode) {
        this(customCode, null);
    }

    public BaseEvent(ErrorConstant.CUSTOM_CODE customCode, Activity activity) {
        // customCode must not be null, since its code and msg are read here.
        this(customCode.code, customCode.msg, activity);
    }
}
