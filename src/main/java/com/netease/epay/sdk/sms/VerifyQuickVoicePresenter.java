/*
 * Adapts the voice-code presenter to quick pay. Both the send and the verify requests use the type
 * QUICK_PAY_VVC. The code being verified goes under phoneVVCValidItem, and the send request also
 * carries the quickPayId from the fragment's arguments.
 */
package com.netease.epay.sdk.sms;

import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.model.JsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyQuickVoicePresenter extends VerifyVoicePresenter {
    private String quickPayId;
    private final String TYPE = "QUICK_PAY_VVC";

    public VerifyQuickVoicePresenter(VerifySmsFragment fragment) {
        super(fragment);
        // Read once at construction. getArguments() must be non-null here.
        quickPayId = fragment.getArguments().getString("quickPayId");
    }

    @Override
    protected JSONObject buildSendVcodeJson() {
        JSONObject jsonObject = new JsonBuilder().build();
        LogicUtil.jsonPut(jsonObject, "smsType", TYPE);
        LogicUtil.jsonPut(jsonObject, "quickPayId", quickPayId);

        return jsonObject;
    }

    @Override
    protected JSONObject buildVerifyJson(String smsCode) throws JSONException {
        // Starts from a bare JSONObject, unlike the send request. putOpt drops validContent if
        // smsCode is null.
        JSONObject jsonObject = new JSONObject();
        JSONObject validInfo = new JSONObject();
        validInfo.putOpt("validContent", smsCode);
        validInfo.putOpt("type", TYPE);
        jsonObject.putOpt("phoneVVCValidItem", validInfo);

        return jsonObject;
    }
}
