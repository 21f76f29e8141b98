package com.netease.epay.sdk.base.network;

/**
 * Anything that hears the answer of a request to the payment server.
 */
public interface INetCallback {
}
