package com.netease.epay.sdk.controller;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The params that one controller hands to another through {@link ControllerRouter#route}.
 */
public class ControllerJsonBuilder {

    /** setPwd: isNeedConfirm asks for the password twice; isNeedSubmit sends it to the server itself. */
    public static JSONObject getSetPwdJson(boolean isNeedConfirm, boolean isNeedSubmit) {
        JSONObject json = new JSONObject();
        try {
            json.put("isNeedConfirm", isNeedConfirm);
            json.put("isNeedSubmit", isNeedSubmit);
        } catch (JSONException ignored) {
            // keys are constant
        }
        return json;
    }
}
