/*
 * Runs the card payment flow. start stores the order on the bus and in BaseData, clears any card
 * chosen before and opens CardPayActivity. Pages read the order fields, bank ids, quickPayId and
 * flags from this controller, and pay requests get the order and the password-free terms through
 * addPasswordFreePayInfo. deal is the single exit: it closes the payment pages, clears per-payment
 * state and reports the event to the callback or exits the SDK.
 */
package com.netease.epay.sdk.pay;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.ui.WebViewActivity;
import com.netease.epay.sdk.base.util.FrameworkActivityManager;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base_card.model.SupportAddBank;
import com.netease.epay.sdk.base_pay.PayData;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.pay.ui.card.CardPayActivity;

import org.json.JSONObject;

/**
 * Route "pay": pays an order with a card added on the way (CardPayActivity). Params: "orderId",
 * "amount", optionally "payType", "bankId"/"bankStyleId" (the bank to add a card of), "pwdFreePayInfo"
 * (JSON), "isScanPay" and "autoPopCheckoutPage". The caller gets "000000" once the server says
 * paid, else the code that ended the payment.
 */
public class PayController extends BaseController {
    public String bankId;
    public String bankStyleId;
    /**
     * Not filled from params; PayingActivity sends it as quickPayId in pay.htm.
     */
    public String quickPayId;
    /**
     * Null when params lacks them; amount stays a string here and is parsed into
     * BaseData.orderAmount on start.
     */
    public final String orderId;
    public final String amount;
    /** The short pay password that the user set during this payment, until it is saved. */
    private String shortPayPwd;

    public PayController(JSONObject params, ControllerCallback callback) {
        super(params, callback);
        orderId = params.optString("orderId", null);
        amount = params.optString("amount", null);
        bankId = params.optString("bankId", null);
        bankStyleId = params.optString("bankStyleId", null);
    }

    @Override
    public void start(Context context) {
        super.start(context);
        getBus().orderId = orderId;
        // BaseData is global, so these values replace those of any earlier payment.
        BaseData.payType = params.optString("payType", null);
        BaseData.orderAmount = LogicUtil.getBigDecimalFromString(amount);
        // Clears a card picked for an earlier payment; PayCardBankDetailHelper sets it again when
        // a bank is picked.
        SupportAddBank.payCard = null;
        Intent intent = new Intent(context, CardPayActivity.class);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public String getShortPayPwd() {
        return shortPayPwd;
    }

    public void setShortPayPwd(String shortPayPwd) {
        this.shortPayPwd = shortPayPwd;
    }

    /** The order and the password-free terms that the game gave go with each pay request. */
    public static void addPasswordFreePayInfo(JSONObject json) {
        // Looked up by route, so the call does nothing when no pay flow is registered; the cast
        // assumes that route holds a PayController.
        PayController controller = (PayController) ControllerRouter.getController("pay");
        if (controller == null) {
            return;
        }
        LogicUtil.jsonPut(json, "orderId", controller.orderId);
        LogicUtil.jsonPut(json, "amount", controller.amount);
        // optJSONObject gives null when pwdFreePayInfo is absent or not a JSON object.
        LogicUtil.jsonPut(json, "pwdFreePayInfo", controller.params.optJSONObject("pwdFreePayInfo"));
    }

    public void gotoH5(FragmentActivity activity, String path) {
        WebViewActivity.launch(activity, path);
    }

    public boolean shouldAutoPopCheckoutPage() {
        // Both flags default to false when absent.
        return params.optBoolean("autoPopCheckoutPage", false);
    }

    public boolean isScanPay() {
        return params.optBoolean("isScanPay", false);
    }

    /** The payment's pages close and the caller gets the code. */
    @Override
    public void deal(BaseEvent event) {
        super.deal(event);
        // The reporting activity is finished unless it is already finishing, before the manager
        // closes pages relative to CardPayActivity.
        if (event.activity != null && !event.activity.isFinishing()) {
            event.activity.finish();
        }
        FrameworkActivityManager.getInstance().popAndFinishAboveTargetClass(CardPayActivity.class);
        // Per-payment state is cleared before reporting, so a later payment starts without the old
        // short password or pay chooser.
        shortPayPwd = null;
        PayData.nowPayChooser = null;
        if (callback != null) {
            exitByCallBack(new ControllerResult(event));
        } else {
            exitSDK(event);
        }
    }
}
