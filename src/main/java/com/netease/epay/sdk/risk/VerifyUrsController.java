/*
 * Checks a login password with no page. start builds the request from accountId and loginPwd in
 * params, with the bus from getBus(), and the callback is the only way out. On success the
 * response's loginId and loginToken go into the result's extra JSON. On failure the default
 * handler shows the message, and then the server's code and message are returned.
 */
package com.netease.epay.sdk.risk;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.model.JsonBuilder;

import org.json.JSONObject;

/**
 * Route "verifyUrs", no page: the account service checks the login password of accountId at
 * verify_urs_pwd.htm; the caller gets "000000" with loginId and loginToken in otherParams, or the
 * refusal (its message shown).
 */
public class VerifyUrsController extends BaseController {

    /**
     * Holds the two response values that are passed on to the caller.
     */
    static class UrsLogin {
        String loginId;
        String loginToken;
    }

    public VerifyUrsController(JSONObject params, ControllerCallback callback) {
        super(params, callback);
    }

    @Override
    public void start(Context context) {
        super.start(context);
        JSONObject json = new JsonBuilder().bus(getBus()).build();
        // optString turns missing params into "", so the request is still sent, with empty values.
        LogicUtil.jsonPut(json, "accountId", params.optString("accountId"));
        LogicUtil.jsonPut(json, "loginPwd", params.optString("loginPwd"));
        // startRequest takes a FragmentActivity, so null is passed for any other kind of context.
        FragmentActivity act = context instanceof FragmentActivity ? (FragmentActivity) context : null;
        HttpClient.startRequest("verify_urs_pwd.htm", json, false, act, new NetCallback<UrsLogin>() {
            @Override
            public void success(FragmentActivity activity, UrsLogin data) {
                JSONObject other = new JSONObject();
                LogicUtil.jsonPut(other, "loginId", data.loginId);
                LogicUtil.jsonPut(other, "loginToken", data.loginToken);
                exitByCallBack(new ControllerResult("000000", null, other, null));
            }

            @Override
            public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
                // The default handling runs first, and then the flow ends with the refusal.
                super.onUnhandledFail(activity, response);
                exitByCallBack(new ControllerResult(response.retcode, response.retdesc));
            }
        });
    }
}
