/*
 * Loads the wallet account detail for the channel given in the launching activity's intent. It
 * picks one of three endpoints and matching callbacks by that channel. On success it stores the
 * parsed result in a static WalletData field, opens the matching detail screen and finishes the
 * current activity. On a null result, or a failure NetCallback leaves unhandled, it closes the
 * screen and forwards the response code and description to the "wallet" controller.
 */
package com.netease.epay.sdk.wallet;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.model.AccountDetail;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.wallet.model.CBGAccountDetail;
import com.netease.epay.sdk.wallet.model.MarketAccountDetail;
import com.netease.epay.sdk.wallet.ui.AccountDetailActivity;
import com.netease.epay.sdk.wallet.ui.CBGAccountDetailActivity;
import com.netease.epay.sdk.wallet.ui.MarketAccountDetailActivity;

import org.json.JSONObject;

public class AccountDetailRequest {

    /**
     * Hosts the requests, and its intent supplies the channel.
     */
    private SdkActivity activity;
    /**
     * Read once at construction: 1 uses the merchant-wallet endpoint, 3 uses the market endpoint,
     * and any other value uses main.htm.
     */
    private int channel;

    public AccountDetailRequest(SdkActivity activity) {
        this.activity = activity;
        Intent intent = activity.getIntent();
        // A missing extra yields 0, which falls to the default main.htm branch.
        channel = intent.getIntExtra("channel", 0);

    }

    public void execute() {
        // Only the channel 1 request adds a field (walletType) to these base parameters.
        JSONObject params = new JsonBuilder().build();
        if (channel == 1) {
            LogicUtil.jsonPut(params, "walletType", "CBG_WALLET");
            HttpClient.startRequest("get_merchant_wallet_balance.htm", params, true, activity, cbgListener);
        } else if (channel == 3) {
            HttpClient.startRequest("get_market_balance.htm", params, true, activity, marketListener);
        } else {
            HttpClient.startRequest("main.htm", params, true, activity, listener);
        }
    }

    /**
     * The listener fields are initialised before the constructor body runs, so all three exist by
     * the time execute() is called.
     */
    private NetCallback<CBGAccountDetail> cbgListener = new NetCallback<CBGAccountDetail>() {
        @Override
        public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
            super.onUnhandledFail(activity, response);
            // Calls the outer onFail after NetCallback's own handling, so every unhandled failure
            // also closes this screen and reports to the controller.
            AccountDetailRequest.this.onFail(activity, response);
        }

        @Override
        public void success(FragmentActivity activity, CBGAccountDetail cbgAccountDetail) {
            if (cbgAccountDetail != null) {
                // The result is handed over through a shared static field rather than intent
                // extras, so it must be set before the detail activity starts.
                WalletData.cbgAccountDetail = cbgAccountDetail;
                activity.startActivity(new Intent(activity, CBGAccountDetailActivity.class));
                // Finishing here leaves the detail screen in place of this one.
                activity.finish();
            } else {
                // A null body is treated as a failure with the fixed FC1903 code, so the
                // controller still receives an event.
                AccountDetailRequest.this.onFail(activity, new NewBaseResponse("FC1903", "SDK内部出现错误退出"));
            }
        }
    };

    private NetCallback<MarketAccountDetail> marketListener = new NetCallback<MarketAccountDetail>() {
        @Override
        public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
            super.onUnhandledFail(activity, response);
            AccountDetailRequest.this.onFail(activity, response);
        }

        @Override
        public void success(FragmentActivity activity, MarketAccountDetail marketAccountDetail) {
            if (marketAccountDetail != null) {
                WalletData.marketAccountDetail = marketAccountDetail;
                activity.startActivity(new Intent(activity, MarketAccountDetailActivity.class));
                activity.finish();
            } else {
                AccountDetailRequest.this.onFail(activity, new NewBaseResponse("FC1903", "SDK内部出现错误退出"));
            }
        }
    };

    private NetCallback<AccountDetail> listener = new NetCallback<AccountDetail>() {
        @Override
        public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
            super.onUnhandledFail(activity, response);
            AccountDetailRequest.this.onFail(activity, response);
        }

        @Override
        public void success(FragmentActivity activity, AccountDetail accountDetail) {
            if (accountDetail != null) {
                WalletData.accountDetail = accountDetail;
                activity.startActivity(new Intent(activity, AccountDetailActivity.class));
                activity.finish();
            } else {
                AccountDetailRequest.this.onFail(activity, new NewBaseResponse("FC1903", "SDK内部出现错误退出"));
            }
        }
    };

    /**
     * Shared failure path for all three listeners. The response must be non-null because its
     * retcode and retdesc are read unconditionally.
     */
    private void onFail(FragmentActivity activity, NewBaseResponse response) {
        // The isFinishing check avoids finishing an activity twice when a callback arrives after
        // it has already closed.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }

        WalletController walletController = (WalletController) ControllerRouter.getController("wallet");
        // If no controller is registered under "wallet", the failure only closes the screen and
        // nothing is reported.
        if (walletController != null) {
            walletController.deal(new BaseEvent(response.retcode, response.retdesc, activity));
        }
    }
}
