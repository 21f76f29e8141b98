/*
 * Controller for one extra check. The constructor keeps the params, start opens RiskActivity with
 * challengeType, and the pages read riskAccountId and uuid back through the router. deal is the
 * exit for every outcome: it finishes the page that sent the event, then passes the code, message
 * and submitted data to the callback, or exits the SDK when there is no callback.
 */
package com.netease.epay.sdk.risk;

import android.content.Context;
import android.os.Bundle;

import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.util.JumpUtil;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.risk.ui.RiskActivity;

import org.json.JSONObject;

/**
 * Route "risk": the server asks for one more check (challengeType "fingerprint", "ursLoginPwd" for
 * the login password of the account riskAccountId, or else the short password). The caller gets
 * "000000" with what passed the check in otherParams, or FC0000 when the user leaves.
 */
public class RiskController extends BaseController {
    private final String riskAccountId;
    private final String challengeType;
    private final String uuid;

    public RiskController(JSONObject params, ControllerCallback callback) {
        super(params, callback);
        riskAccountId = params.optString("riskAccountId", null);
        // optString with no fallback gives "" when the type is missing, and RiskActivity treats
        // that as the short-password check.
        challengeType = params.optString("challengeType");
        uuid = params.optString("uuid", null);
    }

    public String getRiskAccountId() {
        return riskAccountId;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public void start(Context context) {
        super.start(context);
        Bundle bundle = new Bundle();
        bundle.putString("challengeType", challengeType);
        JumpUtil.go2Activity(context, RiskActivity.class, bundle);
    }

    @Override
    public void deal(BaseEvent event) {
        super.deal(event);
        // A page that is already finishing is left alone.
        if (event.activity != null && !event.activity.isFinishing()) {
            event.activity.finish();
        }
        if (callback == null) {
            exitSDK(event);
        } else {
            // obj must be a JSONObject or null, as the risk pages send it; any other type throws
            // ClassCastException here.
            exitByCallBack(new ControllerResult(event.code, event.msg, (JSONObject) event.obj, event.activity));
        }
    }
}
