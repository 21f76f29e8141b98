/*
 * Holds the session, device and order ids that requests of one session share.
 */
package com.netease.epay.sdk.base.model;

/**
 * What every request of one device session carries.
 */
public class CustomerDataBus {
    public String sessionId;
    public String deviceId;
    /** The order that the running payment pays. */
    public String orderId;
}
