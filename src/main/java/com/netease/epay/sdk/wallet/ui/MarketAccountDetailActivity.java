/*
 * Shows the market-wallet balance screen and routes taps on its rows to bank cards, withdrawal,
 * payment settings, help, online service or the H5 bill page. The balance is first drawn from the
 * cached WalletData.marketAccountDetail. A local broadcast receiver listens for
 * "epaysdk.wallet.refresh" and the add-card-success action and sets isNeedRefresh. refresh() then
 * requests get_market_balance.htm, either at once when in the foreground or at the next onResume,
 * and stores the result both here and in WalletData. onDestroy undoes the creation-time
 * registrations, notifies the wallet controller and clears BaseData.subBizType.
 */
package com.netease.epay.sdk.wallet.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.core.CoreData;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.ui.WebViewActivity;
import com.netease.epay.sdk.base.util.ExceptionUtil;
import com.netease.epay.sdk.base.util.FrameworkActivityManager;
import com.netease.epay.sdk.base.util.JumpUtil;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.model.BizType;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.util.WalletDATrackUtil;
import com.netease.epay.sdk.wallet.R;
import com.netease.epay.sdk.wallet.WalletController;
import com.netease.epay.sdk.wallet.WalletData;
import com.netease.epay.sdk.wallet.model.MarketAccountDetail;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.json.JSONObject;

public class MarketAccountDetailActivity extends SdkActivity implements View.OnClickListener {

    private static final String MY_MARKET_WALLET = "my_market_wallet";

    private TextView tvMoney;
    private TextView btnWithdraw;
    private TextView tvBankCardList;
    private TextView tvBillList;
    private TextView tvOnlineService;
    private TextView tvHelpCenter;
    private TextView tvSetting;
    private MarketAccountDetail accountDetail;

    /**
     * Starts false, so the first onResume does not send a request and the screen relies on the
     * cached detail until a broadcast arrives.
     */
    private boolean isNeedRefresh; //当前界面是否需要刷新数据

    /**
     * Always marks the data stale, but fetches at once only when not in the background; otherwise
     * the pending flag is picked up by refresh() in onResume.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isNeedRefresh = true;
            if (!isBackground) {
                refresh();
            }
        }
    };

    /**
     * Does nothing unless a broadcast flagged the data. The flag is cleared as soon as the request
     * is started, not on success, so only a new broadcast triggers another fetch.
     */
    private void refresh() {
        if (!isNeedRefresh) {
            return;
        }
        JSONObject bodyJson = new JsonBuilder().build();
        HttpClient.startRequest("get_market_balance.htm", bodyJson, false, this, new NetCallback<MarketAccountDetail>() {
            @Override
            public void success(FragmentActivity activity, MarketAccountDetail accountDetail) {
                // Writes the shared cache too, so the next time this screen is created, onCreate
                // starts from the latest balance.
                WalletData.marketAccountDetail = accountDetail;
                MarketAccountDetailActivity.this.accountDetail = accountDetail;
                setBalanceAmount();
            }
        }, false);
        isNeedRefresh = false;
    }

    /**
     * With no detail or an empty balance string, it only uploads the Sentry code and leaves the
     * text and the withdraw button unchanged. Otherwise it enables withdraw only for a strictly
     * positive balance: "0" shows "0.00" with withdraw disabled, and "1234.5" shows "1,234.50"
     * with it enabled.
     */
    private void setBalanceAmount() {
        if (accountDetail == null || TextUtils.isEmpty(accountDetail.balanceAmount)) {
            ExceptionUtil.uploadSentry("EP0030_P");
        } else {
            //余额
            BigDecimal balanceDecimal = LogicUtil.getBigDecimalFromString(accountDetail.balanceAmount);
            // compareTo returns 1 only when the balance is greater than zero, so zero and negative
            // amounts both disable withdrawal.
            boolean isHaveAmount = (balanceDecimal.compareTo(new BigDecimal(0)) == 1);
            btnWithdraw.setEnabled(isHaveAmount);
            // Groups thousands and always shows two decimals, e.g. 1234567.8 becomes
            // "1,234,567.80"; extra digits are rounded with DecimalFormat's default HALF_EVEN
            // mode.
            DecimalFormat format = new DecimalFormat("#,##0.00");
            String moneyAmount = format.format(balanceDecimal);
            tvMoney.setText(moneyAmount);
        }
    }

    /**
     * Pushes the currency label down by the gap between the amount font's top and its ascent, so
     * the two texts line up. Both values are negative and top is never below ascent: top -30 and
     * ascent -26 give 4 px. It uses tvMoney's paint, so it must run after tvMoney is bound.
     */
    private void setMoneyTypePadding() {
        if (tvMoney.getPaint() == null || tvMoney.getPaint().getFontMetricsInt() == null) {
            return;
        }
        Paint.FontMetricsInt metricsInt = tvMoney.getPaint().getFontMetricsInt();
        int topPadding = metricsInt.ascent - metricsInt.top;
        TextView tvMoneyType = findViewById(R.id.tvMoneyType);
        tvMoneyType.setPadding(0, topPadding, 0, 0);

    }

    private void trackData(String event) {
        WalletDATrackUtil.trackCommonData(event, "marketWallet", "myWallet", null);
    }

    /**
     * Matches the clicked view by identity against the bound fields. The bill row is clickable
     * only if it was made visible, which requires a non-empty h5AccountDetail when the screen was
     * created.
     */
    @Override
    public void onClick(View v) {
        if (v == tvBankCardList) {
            trackData("bankClick");
            startActivity(new Intent(this, WalletBankCardHomeActivity.class));
        } else if (v == btnWithdraw) {
            trackData("withdrawClick");
            // Sets the global business type before routing to the "dw" controller, so the shared
            // deposit/withdraw flow runs as a withdrawal.
            CoreData.biz = BizType.BIZ_WITHDRAW;
            ControllerRouter.route("dw", this, ControllerJsonBuilder.getDepositWithdrawJson(true), null);
        } else if (v == tvSetting) {
            trackData("managementClick");
            Bundle bundle = new Bundle();
            bundle.putBoolean("showModifyPwdHint", false);
            JumpUtil.go2Activity(this, WalletPayManagerActivity.class, bundle);
        } else if (v == tvHelpCenter) {
            trackData("helpClick");
            WebViewActivity.launch(this, BaseData.helpMainUrl);
        } else if (v == tvOnlineService) {
            trackData("serviceClick");
            WebViewActivity.launch(this, BaseData.onlineCustomerServiceUrl);
        } else if (v == tvBillList) {
            trackData("detailClick");
            WebViewActivity.launch(this, accountDetail.h5AccountDetail, true, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate. onDestroy clears subBizType again, and accountDetail holds
        // the cached copy until a refresh replaces it.
        BaseData.subBizType = "marketAccountWallet";
        accountDetail = WalletData.marketAccountDetail;
        // Paired with removeTempKeepActivityClass in onDestroy.
        FrameworkActivityManager.getInstance().setTempKeepActivityClass(this);
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter("epaysdk.wallet.refresh");
        intentFilter.addAction("com.netease.epay.sdk.add.card.suc");
        // Registered on the application context's LocalBroadcastManager; onDestroy unregisters it
        // through the same manager, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    protected boolean isTransparentStatusBar() {
        return false;
    }

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        trackData("enter");
        CoreData.isOnWalletMode = true;
        setContentView(R.layout.epaysdk_actv_market_account_detail);
        tvMoney = findViewById(R.id.tvMoney);
        // Called right after tvMoney is bound, because the padding is computed from tvMoney's font
        // metrics.
        setMoneyTypePadding();
        btnWithdraw = findViewById(R.id.btnWithdraw);
        tvBankCardList = findViewById(R.id.tvBankCardList);
        tvBillList = findViewById(R.id.tvBillList);
        tvOnlineService = findViewById(R.id.tvOnlineService);
        tvHelpCenter = findViewById(R.id.tvHelpCenter);
        tvSetting = findViewById(R.id.tvSetting);

        // Each optional row is shown only when its target link is present: the bill page from the
        // account detail, and the service and help pages from BaseData.
        tvBillList.setVisibility(accountDetail == null || TextUtils.isEmpty(accountDetail.h5AccountDetail) ? View.GONE : View.VISIBLE);
        tvOnlineService.setVisibility(TextUtils.isEmpty(BaseData.onlineCustomerServiceUrl) ? View.GONE : View.VISIBLE);
        tvHelpCenter.setVisibility(TextUtils.isEmpty(BaseData.helpMainUrl) ? View.GONE : View.VISIBLE);

        // First draw uses the cached detail; if none was cached, this only reports the Sentry code
        // and the amount stays as laid out.
        setBalanceAmount();

        tvBankCardList.setOnClickListener(this);
        tvBillList.setOnClickListener(this);
        tvOnlineService.setOnClickListener(this);
        tvSetting.setOnClickListener(this);
        tvHelpCenter.setOnClickListener(this);
        btnWithdraw.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(refreshReceiver);
        FrameworkActivityManager.getInstance().removeTempKeepActivityClass(this);
        // The wallet controller may not be registered; it is notified with the "000000" event only
        // when present.
        WalletController controller = (WalletController) ControllerRouter.getController("wallet");
        if (controller != null) {
            controller.deal(new BaseEvent("000000", null, this));
        }
        BaseData.subBizType = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies any refresh that was deferred because the broadcast arrived while this screen
        // was in the background.
        refresh();
    }
}
