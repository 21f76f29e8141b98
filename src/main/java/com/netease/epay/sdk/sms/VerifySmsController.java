/*
 * Runs the SMS or voice-code verification flow as a routed controller. The constructor reads its
 * options from JSON. start() saves the current sub-business type, may set a verification-specific
 * one, and opens VerifySmsActivity with the options as extras. deal() ends the flow: it finishes
 * the event's activity, reports through the callback or exits the SDK, and restores the saved
 * sub-business type.
 */
package com.netease.epay.sdk.sms;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.core.CoreData;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.util.JumpUtil;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.model.BizType;

import org.json.JSONObject;

public class VerifySmsController extends BaseController {
    private String businessType;
    private String quickPayId, uuid, title, tips;
    private boolean isVoice;//手机短信or语音验证码
    private String mobileMask;
    public boolean isCbgWalletBalancePay;

    /**
     * The backup is taken before the BizType check, so deal() can restore it even when nothing was
     * changed. Example: BIZ_VERIFY_SMS with isVoice true and an empty mask gives
     * "validateProtectVvc". A non-empty mask with SMS gives "validateQuickPaySms".
     */
    private void setupSubBizType() {
        backupBizType = BaseData.subBizType;
        if (CoreData.biz != BizType.BIZ_VERIFY_SMS) {
            return;
        }
        String codeType = isVoice ? "Vvc" : "Sms";
        BaseData.subBizType = "validate" + (TextUtils.isEmpty(mobileMask) ? "Protect" : "QuickPay") + codeType;
    }

    private boolean isCbgCombinePay;
    private boolean isFullPage;

    public VerifySmsController(JSONObject infoJson, ControllerCallback callback) {
        super(infoJson, callback);
        // optString without a fallback returns "" for absent keys, so uuid, mobileMask and
        // quickPayId are never null. title and tips stay null when absent.
        uuid = infoJson.optString("uuid");
        title = infoJson.optString("title", null);
        tips = infoJson.optString("tips", null);
        isVoice = infoJson.optBoolean("isVoice", false);
        isCbgCombinePay = infoJson.optBoolean("isCbgCombinePay", false);
        isCbgWalletBalancePay =  infoJson.optBoolean("isCbgWalletBalancePay", false);
        // Unless isFullPage is given explicitly, it follows isCbgWalletBalancePay.
        isFullPage = infoJson.optBoolean("isFullPage", isCbgWalletBalancePay);
        mobileMask = infoJson.optString("mobile");
        quickPayId = infoJson.optString("quickPayId");
        businessType = infoJson.optString("businessType", "");
    }

    @Override
    public void deal(BaseEvent event) {
        // Finishing is skipped when the event has no activity or the activity is already
        // finishing. This lets callers send events without one.
        if (event.activity != null && !event.activity.isFinishing()) {
            event.activity.finish();
        }

        if (callback == null) {
            exitSDK(event);
        } else {
            exitByCallBack(new ControllerResult(event.code, event.msg));
        }
        // Restored after reporting, on both the callback and the exit paths.
        BaseData.subBizType = backupBizType;
    }

    @Override
    public void start(Context caller) {
        super.start(caller);

        // Must run before the activity opens, so the backup holds the type that was in force
        // before this flow.
        setupSubBizType();

        Bundle bd = new Bundle();
        bd.putString("uuid", uuid);
        bd.putString("title", title);
        bd.putString("tips", tips);
        bd.putBoolean("isVoice", isVoice);
        bd.putBoolean("isCbgCombinePay", isCbgCombinePay);
        bd.putBoolean("isFullPage", isFullPage);
        bd.putString("mobile", mobileMask);
        // When the JSON has no quickPayId this is "", which VerifySmsActivity treats as empty, so
        // it runs the account lookup.
        bd.putString("quickPayId", quickPayId);
        bd.putString("businessType", businessType);
        JumpUtil.go2Activity(caller, VerifySmsActivity.class, bd);
    }
}
