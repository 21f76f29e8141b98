/*
 * Supplies a request's JSON body when HttpClient builds the request, so a delayed request gets the
 * body as it is at send time.
 */
package com.netease.epay.sdk.base.network;

import org.json.JSONObject;

/**
 * Gives the body of a request when it is sent.
 */
public interface IParamsCallback {
    JSONObject getJsonObject();
}
