package com.netease.epay.sdk.base.model;

/**
 * What every request of one device session carries.
 */
public class CustomerDataBus {
    public String sessionId;
    public String deviceId;
}
