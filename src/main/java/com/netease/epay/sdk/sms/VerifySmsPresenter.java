/*
 * The two requests share one code type. buildSendVcodeJson and buildVerifyJson are the hooks that
 * subclasses override to change it, while sendVcode and verify stay the same. verify merges the
 * built item into a body with the fragment's uuid and ends the flow on success.
 */
package com.netease.epay.sdk.sms;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.util.ExceptionUtil;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.ToastUtil;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.psw.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The requests of the SMS page: the code is sent to the account's safe phone
 * (send_validate_code.htm) and checked at security_validate.htm, where a passed check ends the
 * verifySms flow with "000000". Subclasses send other code types.
 */
public class VerifySmsPresenter {
    /**
     * Private, so a subclass's own TYPE never reaches these builders; a subclass overrides both
     * builders instead.
     */
    private static final String TYPE = "PROTECT_SMS";
    protected final VerifySmsFragment fragment;

    public VerifySmsPresenter(VerifySmsFragment fragment) {
        this.fragment = fragment;
    }

    protected JSONObject buildSendVcodeJson() {
        JSONObject json = new JsonBuilder().build();
        LogicUtil.jsonPut(json, "smsType", TYPE);
        // businessType comes from the fragment's arguments and may be absent.
        LogicUtil.jsonPut(json, "businessType", fragment.getArguments().getString("businessType"));
        return json;
    }

    protected JSONObject buildVerifyJson(String smsCode) throws JSONException {
        JSONObject validInfo = new JSONObject();
        validInfo.putOpt("validContent", smsCode);
        validInfo.putOpt("type", TYPE);
        return new JSONObject().put("protectSmsValidItem", validInfo);
    }

    /**
     * again only decides whether a toast confirms the resend; the first send is silent.
     */
    void sendVcode(boolean again) {
        HttpClient.startRequest("send_validate_code.htm", buildSendVcodeJson(), false, fragment.getActivity(), new NetCallback<Object>() {
            @Override
            public void success(FragmentActivity activity, Object data) {
                if (again) {
                    ToastUtil.show(activity, activity.getString(R.string.epaysdk_sms_resent));
                }
            }
        });
    }

    /** A refused code shows the server's message and the page stays for another. */
    void verify(String smsCode) {
        JSONObject json = new JsonBuilder().build();
        try {
            JSONObject item = buildVerifyJson(smsCode);
            // The item's keys go to the top of the body, so protectSmsValidItem:{validContent,
            // type} sits beside JsonBuilder's fields.
            for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                String key = keys.next();
                json.put(key, item.get(key));
            }
        } catch (JSONException e) {
            // A build failure is reported under EP1201, and nothing is sent.
            ExceptionUtil.handleException(e, "EP1201");
            return;
        }
        LogicUtil.jsonPut(json, "uuid", fragment.getArguments().getString("uuid"));
        HttpClient.startRequest("security_validate.htm", json, false, fragment.getActivity(), new NetCallback<Object>() {
            @Override
            public void success(FragmentActivity activity, Object data) {
                // The fragment's deal passes "000000" to the controller, or only finishes the page
                // when no controller is routed.
                fragment.deal("000000", null);
            }
        });
    }
}
