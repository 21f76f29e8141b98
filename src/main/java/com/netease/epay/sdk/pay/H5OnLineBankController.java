/*
 * Starts the online-bank payment page and ends the flow with whatever event that page reports.
 * start passes only h5BankUrl to H5OnLineBankPayActivity; bankId and isChantEwalletPay stay public
 * for the page side to read. deal finishes the reporting activity if it is still open, then
 * reports to the callback or exits the SDK.
 */
package com.netease.epay.sdk.pay;

import android.content.Context;

import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.pay.ui.H5OnLineBankPayActivity;

import org.json.JSONObject;

/**
 * Route "h5onlinebank": pays the order on the bank's own web page. Params: "bankId",
 * "isChantEwalletPay" (combined with the wallet balance) and optionally "h5BankUrl", the page
 * itself, which then needs no query.
 */
public class H5OnLineBankController extends BaseController {
    public boolean isChantEwalletPay;
    public String bankId;
    private final String h5BankUrl;

    public H5OnLineBankController(JSONObject params, ControllerCallback callback) {
        super(params, callback);
        bankId = params.optString("bankId", null);
        isChantEwalletPay = params.optBoolean("isChantEwalletPay", false);
        // Null when params has no h5BankUrl.
        h5BankUrl = params.optString("h5BankUrl", null);
    }

    @Override
    public void start(Context context) {
        super.start(context);
        H5OnLineBankPayActivity.Launch(context, h5BankUrl);
    }

    @Override
    public void deal(BaseEvent event) {
        super.deal(event);
        // Activities already finishing are skipped, so finish is not called on them again.
        if (event.activity != null && !event.activity.isFinishing()) {
            event.activity.finish();
        }
        if (callback != null) {
            exitByCallBack(new ControllerResult(event));
        } else {
            exitSDK(event);
        }
    }
}
