/*
 * Carries a controller's end to its caller: the code, message, optional extra params and activity,
 * plus whatever object an event carried. isSuccess is fixed at construction from the code.
 */
package com.netease.epay.sdk.controller;

import android.app.Activity;

import com.netease.epay.sdk.base.event.BaseEvent;

import org.json.JSONObject;

/**
 * The end of a controller as its caller sees it. "000000" is success.
 */
public class ControllerResult {
    public boolean isSuccess;
    public String code;
    public String msg;
    public JSONObject otherParams;
    public Activity activity;
    public Object obj;

    public ControllerResult(String code, String msg) {
        this(code, msg, null, null);
    }

    public ControllerResult(String code, String msg, JSONObject otherParams, Activity activity) {
        this.code = code;
        this.msg = msg;
        this.otherParams = otherParams;
        this.activity = activity;
        // Compared from the constant side, so a null code gives false instead of throwing;
        // isSuccess is not recomputed if code is reassigned later.
        this.isSuccess = "000000".equals(code);
    }

    public ControllerResult(BaseEvent event) {
        this(event.code, event.msg, null, event.activity);
        // obj is set after delegating, since the four-argument constructor has no slot for it;
        // otherParams stays null for results built from events.
        this.obj = event.obj;
    }

    @Override
    public String toString() {
        return "ControllerResult{code=" + code + ", msg=" + msg + ", otherParams=" + otherParams + ", obj=" + obj + "}";
    }
}
