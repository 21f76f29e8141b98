/*
 * Runs the deposit or withdraw flow for route dw. start resets the chosen card and opens a
 * transparent page; the flow's pages and presenters then read its params and the shared
 * lastCheckIndex. When the flow reports through deal, the controller closes its pages and sends
 * the result one of three ways. It goes back to the wallet (refreshed on success), to its own
 * caller, or out of the SDK.
 */
package com.netease.epay.sdk.depositwithdraw;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.util.FrameworkActivityManager;
import com.netease.epay.sdk.base.util.SdkGson;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.depositwithdraw.ui.DWTransparentActivity;
import com.netease.epay.sdk.depositwithdraw.ui.DepositWithdrawActivity;
import com.netease.epay.sdk.wallet.model.CBGAccountDetail;

import org.json.JSONObject;

/**
 * Route "dw": deposit into or withdraw from the wallet, as CoreData.biz says (params of
 * ControllerJsonBuilder.getDepositWithdrawJson, with the CBG wallet's "cbgBalanceInfo"). Started
 * from a wallet page, it ends back there, which reloads after a success.
 */
public class DepositWithdrawController extends BaseController {
    /** The index of the chosen card in the home's card list; below 0 none is chosen. */
    public static int lastCheckIndex = -1;
    public DepositWithdrawController(JSONObject params, ControllerCallback callback) {
        super(params, callback);
    }

    @Override
    public void start(Context context) {
        super.start(context);
        // The index is static, so without this reset a card chosen in an earlier flow would carry
        // into this one.
        lastCheckIndex = -1;
        DWTransparentActivity.startActivity(context, null);
    }

    public CBGAccountDetail.CBGBalanceInfo getCbgBalanceInfo() {
        // Reads the nested object written by ControllerJsonBuilder.getDepositWithdrawJson and
        // turns it back with Gson; when the key is absent the result is null.
        JSONObject json = params.optJSONObject("cbgBalanceInfo");
        return json == null ? null : SdkGson.getGson().fromJson(json.toString(), CBGAccountDetail.CBGBalanceInfo.class);
    }

    @Override
    public void deal(BaseEvent event) {
        super.deal(event);
        // The reporting page is finished first, unless it is already finishing.
        if (event.activity != null && !event.activity.isFinishing()) {
            event.activity.finish();
        }
        FrameworkActivityManager manager = FrameworkActivityManager.getInstance();
        manager.popAndFinishAboveTargetClass(DWTransparentActivity.class);
        manager.popAndFinishAboveTargetClass(DepositWithdrawActivity.class);
        ControllerResult result = new ControllerResult(event);
        // Three endings. With no caller but a running wallet, the wallet is told to refresh only
        // on success with an activity to broadcast from, then the result is passed on. A caller
        // hears the result directly, and with neither the SDK exits. Example: PayFragPresenter's
        // "000000" with an activity broadcasts, then calls exitByCallBack.
        if (callback == null && ControllerRouter.getController("wallet") != null) {
            if (result.isSuccess && event.activity != null) {
                LocalBroadcastManager.getInstance(event.activity).sendBroadcast(new Intent("epaysdk.wallet.refresh"));
            }
            exitByCallBack(result);
        } else if (callback != null) {
            exitByCallBack(result);
        } else {
            exitSDK(event);
        }
    }
}
