/*
 * Changes only the code type and the key of the verify item; sending and checking still run in the
 * base class.
 */
package com.netease.epay.sdk.sms;

import com.netease.epay.sdk.base.util.LogicUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voice counterpart: the code is spoken in a call to the safe phone (type PROTECT_VVC).
 */
public class VerifyVoicePresenter extends VerifySmsPresenter {
    private static final String TYPE = "PROTECT_VVC";

    public VerifyVoicePresenter(VerifySmsFragment fragment) {
        super(fragment);
    }

    @Override
    protected JSONObject buildSendVcodeJson() {
        JSONObject json = super.buildSendVcodeJson();
        // Overwrites the smsType that the base set, keeping businessType and the rest of the body.
        LogicUtil.jsonPut(json, "smsType", TYPE);
        return json;
    }

    @Override
    protected JSONObject buildVerifyJson(String smsCode) throws JSONException {
        // Built here instead of reusing the base's item, because the base's TYPE is private and
        // the key is different.
        JSONObject validInfo = new JSONObject();
        validInfo.putOpt("validContent", smsCode);
        validInfo.putOpt("type", TYPE);
        return new JSONObject().put("phoneVVCValidItem", validInfo);
    }
}
