/*
 * Builds one HTTPQueue item from the arguments and sends it, returning what HTTPQueue.send
 * returns.
 */
package com.netease.ntunisdk;

import android.text.TextUtils;

import com.netease.ntunisdk.base.utils.HTTPQueue;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Requests to the LBS service: JSON body (POST unless method says otherwise; GET sends none) with
 * the player's X-LBS-TOKEN. Returns the answer's body; an HTTP error throws.
 */
public class HttpReqUtil {

    public static String doHttpReq(String url, String token, String jsonBody, String method) throws Exception {
        HTTPQueue.QueueItem item = HTTPQueue.NewQueueItem();
        item.url = url;
        // Locale.ROOT keeps the upper-casing the same under every device locale, so "get" becomes
        // "GET".
        item.method = TextUtils.isEmpty(method) ? "POST" : method.toUpperCase(Locale.ROOT);
        Map<String, String> headers = new HashMap<>();
        if (!TextUtils.isEmpty(token)) {
            headers.put("X-LBS-TOKEN", token);
        }
        // Only non-GET requests carry the body and its JSON content type; a GET drops jsonBody.
        if (!"GET".equals(item.method)) {
            headers.put("Content-Type", "application/json; charset=utf-8");
            item.body = jsonBody;
        }
        item.setHeaders(headers);
        return HTTPQueue.send(item);
    }
}
