/*
 * Subclasses override start and deal and call these to log their steps. key, package-private,
 * names the flow in logged steps and messages. The bus is taken from BaseData once, at
 * construction.
 */
package com.netease.epay.sdk.controller;

import android.content.Context;

import com.netease.epay.sdk.Constants;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.model.CustomerDataBus;
import com.netease.epay.sdk.base.util.LogUtil;
import com.netease.epay.sdk.datac.DataPointCaches;

import org.json.JSONObject;

/**
 * A business flow that a route name starts. It shares the device session's bus, reports its end
 * to the caller's callback and then leaves the router.
 */
public class BaseController {
    public ControllerCallback callback;
    protected String backupBizType;
    protected JSONObject params;
    String key;
    private final CustomerDataBus bus;

    public BaseController(JSONObject params, ControllerCallback callback) {
        this.params = params;
        this.callback = callback;
        this.bus = BaseData.getBus();
    }

    public void start(Context context) {
        DataPointCaches.addControllerStep("start:" + key);
    }

    public void deal(BaseEvent event) {
        // event may be null, in which case its code is logged as null.
        DataPointCaches.addControllerStep("deal:" + key + ":" + (event != null ? event.code : null));
    }

    public CustomerDataBus getBus() {
        return bus;
    }

    public void exitByCallBack(ControllerResult result) {
        // Removed from the router before the callback runs, so the callback no longer finds this
        // controller by its route.
        ControllerRouter.remove(this);
        LogUtil.i(key + " result: " + result);
        // With a null callback the flow ends quietly after removal.
        if (callback != null) {
            callback.dealResult(result);
        }
    }

    /** Without a callback of its own the flow ends the SDK, which reaches the game's callback. */
    public void exitSDK(BaseEvent event) {
        ControllerRouter.remove(this);
        // event must not be null; its code and message go to EXIT_CALLBACK.
        Constants.EXIT_CALLBACK.callback(event.code, event.msg);
    }
}
