/*
 * Builds the common fields of a request body: sessionId, deviceId and, on request, bizType. The
 * bus is the one given, or else the router's top bus at build time. Options are flags set fluently
 * before build().
 */
package com.netease.epay.sdk.model;

import com.netease.epay.sdk.base.core.CoreData;
import com.netease.epay.sdk.base.model.CustomerDataBus;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.controller.ControllerRouter;

import org.json.JSONObject;

/**
 * The common part of a request body: the session of the bus (the top controller's unless given),
 * the device and, when asked, the business.
 */
public class JsonBuilder {
    private CustomerDataBus bus;
    private boolean noSession;
    /**
     * Only a flag; setBizType supplies an explicit value.
     */
    private boolean bizType;
    private String bizTypeValue;

    public JsonBuilder bus(CustomerDataBus bus) {
        this.bus = bus;
        return this;
    }

    public JsonBuilder addNoSession() {
        noSession = true;
        return this;
    }

    public JsonBuilder addBizType() {
        bizType = true;
        return this;
    }

    /** The business named here instead of the current one. */
    public JsonBuilder setBizType(String bizType) {
        // Has no effect unless addBizType is also called.
        this.bizTypeValue = bizType;
        return this;
    }

    public JSONObject build() {
        // Resolved when build() runs, so the top bus is the one current at that moment.
        CustomerDataBus b = bus != null ? bus : ControllerRouter.getTopBus();
        JSONObject json = new JSONObject();
        // With no bus at all, neither the session nor the device is added.
        if (!noSession && b != null) {
            LogicUtil.jsonPut(json, "sessionId", b.sessionId);
        }
        if (b != null) {
            LogicUtil.jsonPut(json, "deviceId", b.deviceId);
        }
        // bizType is written only after addBizType: an explicit value wins, else the current
        // CoreData.biz with its sub-business preferred, else nothing.
        if (bizType && bizTypeValue != null) {
            LogicUtil.jsonPut(json, "bizType", bizTypeValue);
        } else if (bizType && CoreData.biz != null) {
            LogicUtil.jsonPut(json, "bizType", CoreData.biz.getEpayNetReqVal(true));
        }
        return json;
    }
}
