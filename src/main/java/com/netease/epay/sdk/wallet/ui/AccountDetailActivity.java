/*
 * Shows the wallet account page from the cached WalletData.accountDetail: the balance (or an
 * unavailable notice with a hint), card and red-packet counts, and entries to deposit, withdraw,
 * red packets, bank cards and payment settings. The page is drawn once on creation from the cache,
 * then redrawn by initView whenever a main.htm request succeeds. Requests are gated by
 * isNeedRefresh. A pull-to-refresh or an "epaysdk.wallet.refresh" local broadcast sets it, and
 * refresh() clears it after sending, so onResume only fetches when one of those has asked. The
 * activity registers itself and its receiver on creation, and on destroy it undoes both and
 * notifies the wallet controller.
 */
package com.netease.epay.sdk.wallet.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.core.CoreData;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.model.AccountDetail;
import com.netease.epay.sdk.base.model.BalanceInfo;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.ui.OnlyMessageFragment;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.util.ExceptionUtil;
import com.netease.epay.sdk.base.util.FrameworkActivityManager;
import com.netease.epay.sdk.base.util.JumpUtil;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.SharedPreferencesUtil;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.model.BizType;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.wallet.R;
import com.netease.epay.sdk.wallet.WalletController;
import com.netease.epay.sdk.wallet.WalletData;

/**
 * 钱包账户详细页：展示余额、银行卡、红包等入口
 */
public class AccountDetailActivity extends SdkActivity implements View.OnClickListener {

    private View vBtnDeposit, vBtnWithdraw, vRedPaper, vBtnBank, vPayManager, vBalanceHint;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Public, and shared by the swipe listener, the broadcast receiver and refresh(); true means
     * the next refresh() sends a request. It starts true, but onCreateSdkActivity clears it after
     * drawing from the cache.
     */
    public boolean isNeedRefresh = true;
    /**
     * Message shown by the balance hint fragment; it is taken from balanceInfo.msg on creation
     * only and is null when balanceInfo was missing.
     */
    private String hintMsg = "";
    /**
     * Red-packet page URL passed to RedPaperActivity; it is updated on creation and on each
     * successful refresh.
     */
    private String couponMainUrl;

    /**
     * Looks up the views and rebinds this activity as their click listener on every call, so it
     * can run again to redraw after a refresh. amount and useableFlag may be null, and a null flag
     * takes the unavailable branch.
     */
    private void initView(String amount, String cardsCount, String redCount, boolean canCharge, String useableFlag) {
        vBalanceHint = findViewById(R.id.ivBalanceHint);
        vBtnDeposit = findViewById(R.id.btn_deposit);
        vBtnWithdraw = findViewById(R.id.btn_withdraw);
        vRedPaper = findViewById(R.id.rl_redpaper);
        vBtnBank = findViewById(R.id.rl_item_bankcard);
        vPayManager = findViewById(R.id.rl_paymanage);

        vBalanceHint.setOnClickListener(this);
        vBtnDeposit.setOnClickListener(this);
        vBtnWithdraw.setOnClickListener(this);
        vRedPaper.setOnClickListener(this);
        vBtnBank.setOnClickListener(this);
        vPayManager.setOnClickListener(this);

        if ("USEABLE".equals(useableFlag)) {//balanceInfo中的useable=USEABLE，代表余额可用
            ((TextView) findViewById(R.id.tvBalanceAmount)).setTextSize(35);
            ((TextView) findViewById(R.id.tvBalanceAmount)).setText(amount);
            vBalanceHint.setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tvBalanceAmount)).setTextSize(28);
            ((TextView) findViewById(R.id.tvBalanceAmount)).setText("余额不可用");//useable为其他值
            vBalanceHint.setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.tvCardsCount)).setText(cardsCount.startsWith("0") ? "" : cardsCount + "张");
        ((TextView) findViewById(R.id.tvRedPapersCount)).setText(redCount.startsWith("0") ? "" : redCount + "个");

        // The deposit button is hidden unless the account allows charging, while withdraw stays
        // visible.
        vBtnDeposit.setVisibility(canCharge ? View.VISIBLE : View.GONE);

    }

    @Override
    public void onClick(View v) {
        if (v == vBalanceHint) {
            LogicUtil.showFragmentInActivity(OnlyMessageFragment.getInstance(hintMsg), AccountDetailActivity.this);
        } else if (v == vBtnDeposit) {
            CoreData.biz = BizType.BIZ_DEPOSIT;
            ControllerRouter.route("dw", AccountDetailActivity.this, ControllerJsonBuilder.getDepositWithdrawJson(true), null);
        } else if (v == vBtnWithdraw) {
            CoreData.biz = BizType.BIZ_WITHDRAW;
            ControllerRouter.route("dw", AccountDetailActivity.this, ControllerJsonBuilder.getDepositWithdrawJson(true), null);
        } else if (v == vRedPaper) {
            Intent intent = new Intent(AccountDetailActivity.this, RedPaperActivity.class);
            intent.putExtra("key_redpaper_url", couponMainUrl);
            startActivity(intent);
        } else if (v == vBtnBank) {
            WalletBankCardHomeActivity.launch(this, false);
        } else if (v == vPayManager) {
            JumpUtil.go2Activity(AccountDetailActivity.this, WalletPayManagerActivity.class, new Bundle());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs and cleared at the end of onDestroy.
        BaseData.subBizType = "epayWallet";
        super.onCreate(savedInstanceState);
        FrameworkActivityManager.getInstance().setTempKeepActivityClass(this);

        // Registered through the application context so that the unregister in onDestroy goes to
        // the same LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(refreshReceiver,
                new IntentFilter("epaysdk.wallet.refresh"));
    }

    @Override
    protected void onCreateSdkActivity(Bundle bundle) {
        setContentView(R.layout.epaysdk_actv_account_detail);
        CoreData.isOnWalletMode = true;

        String balAmount = null;
        String balUseable = null;
        String balMsg = null;
        // Draws from the shared cache rather than fetching. A null balanceInfo leaves the three
        // balance values null, which initView shows as unavailable.
        AccountDetail accountDetail = WalletData.accountDetail;
        BalanceInfo balanceInfo = accountDetail.balanceInfo;
        if (balanceInfo != null) {
            balAmount = balanceInfo.amount;
            balUseable = balanceInfo.useable;
            balMsg = balanceInfo.msg;
        } else {//余额信息缺失，上报异常
            ExceptionUtil.uploadSentry("EP0031_P");
        }

        initView(balAmount, accountDetail.cardCount, accountDetail.hongbaoCount, accountDetail.isAllowCharge, balUseable);
        hintMsg = balMsg;
        couponMainUrl = accountDetail.couponMainUrl;


        swipeRefreshLayout = findViewById(R.id.swiperefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isNeedRefresh = true;
                refresh();
            }
        });
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.epaysdk_button_bg));

        // Clearing the flag means refresh() sends nothing until a swipe or a broadcast sets it
        // again.
        isNeedRefresh = false;
        // A stored false hides the red-packet entry; a missing key defaults to true, which keeps
        // it shown.
        if (!SharedPreferencesUtil.readBoolean(this, "epaysdk_wallet_need_redpaper_inter", true)) {//根据配置隐藏红包入口
            findViewById(R.id.rl_redpaper).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        FrameworkActivityManager.getInstance().removeTempKeepActivityClass(this);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(refreshReceiver);
        // Tells the "wallet" controller, when one is registered, that this page is gone, passing a
        // BaseEvent with code "000000" and this activity.
        WalletController controller = (WalletController) ControllerRouter.getController("wallet");
        if (controller != null) {
            controller.deal(new BaseEvent("000000", null, this));
        }
        BaseData.subBizType = null;
    }

    @Override
    protected void onResume() {
        // Calls refresh() before super.onResume. It requests only if a swipe or a broadcast set
        // the flag, including a broadcast received while the page was in the background.
        refresh();
        super.onResume();
    }

    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("epaysdk.wallet.refresh".equals(intent.getAction())) {
                    isNeedRefresh = true;
                    // In the background only the flag is set, so the request waits until onResume
                    // calls refresh().
                    if (!isBackground) {
                        refresh();
                    }
                }
            }
        }
    };

    void refresh() {
        // Locked on the activity so the flag check and the clear happen together; a second caller
        // finds the flag false and sends nothing.
        synchronized (this) {
            if (isNeedRefresh) {
                // The spinner may already be showing when the swipe gesture started this call.
                if (!swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(true);
                }
                HttpClient.startRequest("main.htm", new JsonBuilder().build(), false,
                        this, homeCallback, false);
                isNeedRefresh = false;
            }
        }
    }

    NetCallback<AccountDetail> homeCallback = new NetCallback<AccountDetail>() {

        @Override
        public void onResponseArrived() {
            // Stops the spinner that refresh() started once the request completes.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void success(FragmentActivity context, AccountDetail accountDetail) {
            // Replaces the shared cached detail and redraws. hintMsg keeps the message from
            // creation. A missing balanceInfo reads as unavailable, as on creation.
            WalletData.accountDetail = accountDetail;
            BalanceInfo balanceInfo = accountDetail.balanceInfo;
            initView(balanceInfo != null ? balanceInfo.amount : null, accountDetail.cardCount, accountDetail.hongbaoCount, accountDetail.isAllowCharge,
                    balanceInfo != null ? balanceInfo.useable : null);
            couponMainUrl = accountDetail.couponMainUrl;
        }
    };

    @Override
    protected boolean isTransparentStatusBar() {
        return false;
    }
}
