/*
 * Starts the wallet for the caller. The constructor reads the channel, start opens
 * WalletTransparentActivity with it, and the first event passed to deal ends the controller
 * through exitByCallBack with a result built from that event.
 */
package com.netease.epay.sdk.wallet;

import android.content.Context;

import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.wallet.ui.WalletTransparentActivity;

import org.json.JSONObject;

/**
 * 钱包 (route "wallet"): params "channel" picks the wallet (0 the user's, 1 the CBG wallet, 3 the
 * market wallet). The caller hears "000000" when the wallet closes, or the code of a failed load.
 */
public class WalletController extends BaseController {
    public final int channel;

    public WalletController(JSONObject params, ControllerCallback callback) {
        super(params, callback);
        // optInt gives 0 when "channel" is missing or not a number, so such params open channel 0.
        channel = params.optInt("channel");
    }

    @Override
    public void start(Context context) {
        super.start(context);
        WalletTransparentActivity.startActivity(context, channel);
    }

    @Override
    public void deal(BaseEvent event) {
        super.deal(event);
        // Every event ends the controller; no event keeps it open.
        exitByCallBack(new ControllerResult(event));
    }
}
