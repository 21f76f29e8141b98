/*
 * IPayLong and IPayShort extend this without adding methods; payResponse takes a boxed Boolean, so
 * a caller may pass null.
 */
package com.netease.epay.sdk.depositwithdraw.ui;

import org.json.JSONObject;

/**
 * A password page of deposit and withdraw: it sends the request with what the user typed and hears
 * how it ended.
 */
public interface IPay {
    void onPay(JSONObject kvJsonContact);

    void payResponse(Boolean succ);
}
