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

    /**
     * card: isOnlyDebit takes debit cards alone; scene says which business adds the card (3 the
     * wallet, 4 an identity upgrade); bankId, when given, is the bank that the card must be of.
     */
    public static JSONObject getCardJson(boolean isOnlyDebit, int scene, String bankId) {
        JSONObject json = new JSONObject();
        try {
            json.put("isOnlyDebit", isOnlyDebit);
            json.put("scene", scene);
            json.putOpt("bankId", bankId);
        } catch (JSONException ignored) {
            // keys are constant
        }
        return json;
    }
}
