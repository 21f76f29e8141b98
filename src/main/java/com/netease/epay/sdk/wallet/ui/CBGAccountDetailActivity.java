/*
 * Shows the CBG-channel wallet page from WalletData.cbgAccountDetail: the masked real name when
 * identified, the total, withdrawable and inspected amounts, and entries to withdraw, bank cards,
 * bills, payment settings, help, online service and a balance note. initView binds views once,
 * while initContent redraws every data-driven part from accountDetail; it runs on creation and
 * after each successful get_merchant_wallet_balance.htm request. isNeedRefresh starts false, so
 * onResume fetches only after a swipe or a local broadcast on either registered action has set it.
 * An eye toggle masks every amount, and its state is kept in shared preferences across visits.
 */
package com.netease.epay.sdk.wallet.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.core.CoreData;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.ui.WebViewActivity;
import com.netease.epay.sdk.base.util.FrameworkActivityManager;
import com.netease.epay.sdk.base.util.JumpUtil;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.SharedPreferencesUtil;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.datac.DATrackUtil;
import com.netease.epay.sdk.model.BizType;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.wallet.R;
import com.netease.epay.sdk.wallet.WalletController;
import com.netease.epay.sdk.wallet.WalletData;
import com.netease.epay.sdk.wallet.WalletNoteWindow;
import com.netease.epay.sdk.wallet.model.CBGAccountDetail;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.json.JSONObject;

public class CBGAccountDetailActivity extends SdkActivity implements View.OnClickListener {
    /**
     * Starts false, so onResume sends no request until a swipe or a broadcast sets it; the first
     * drawing relies on the cached detail read in onCreate.
     */
    private boolean isNeedRefresh = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvName, tvVerifyTag, tvMoney, tvCanWithdrawAmount, tvInspectAmount, tvBankCardList, tvBillList,
            tvOnlineService, tvHelpCenter, tvMoneyType, tvSetting;
    private WalletNoteWindow noteWindow;
    private TextView btnWithdraw;
    private View vExplain;
    private ImageView ivSmallEye;
    /**
     * Kept in step with accountDetail by initContent; setAmount, the withdraw route and the note
     * popup all read it.
     */
    private CBGAccountDetail.CBGBalanceInfo balanceInfo;
    private CBGAccountDetail accountDetail;
    /**
     * Loaded from preferences in onCreate and saved on each eye tap, so the masked state carries
     * over to the next visit.
     */
    private boolean isHideAmount;
    private final String amountMask = "****";
    private final String KEY_IS_HIDE_AMOUNT = "KEY_IS_HIDE_AMOUNT";

    /**
     * Redraws from accountDetail and can be called repeatedly. If no detail was cached or fetched,
     * the page closes itself instead of drawing.
     */
    private void initContent() {
        if (accountDetail == null) {
            finish();
            return;
        }
        this.balanceInfo = accountDetail.balanceInfo;
        // The note popup is built again on the next tap, with this load's note.
        noteWindow = null;
        if (accountDetail.identified) {
            tvVerifyTag.setVisibility(View.VISIBLE);
            tvName.setVisibility(View.VISIBLE);
            tvName.setText(getString(R.string.epaysdk_somebodys_wallet, accountDetail.maskRealName));
        } else {
            tvVerifyTag.setVisibility(View.GONE);
            tvName.setVisibility(View.GONE);
        }
        setAmount();
        vExplain.setVisibility(TextUtils.isEmpty(balanceInfo.walletNote) ? View.GONE : View.VISIBLE);

        // compareTo returns 1 only when the withdrawable amount is above zero: "0.00" disables the
        // button, and "12.5" enables it.
        boolean canWithdraw = LogicUtil.getBigDecimalFromString(balanceInfo.withdrawAmount).compareTo(new BigDecimal(0)) == 1;
        btnWithdraw.setEnabled(canWithdraw);

        tvBillList.setVisibility((TextUtils.isEmpty(accountDetail.h5AccountDetail)) ? View.GONE : View.VISIBLE);//是否支持账单明细，由h5AccountDetail判断
        // The help and online-service rows appear only when their URLs are set in BaseData, and
        // these are the same URLs the clicks open.
        tvOnlineService.setVisibility(TextUtils.isEmpty(BaseData.onlineCustomerServiceUrl) ? View.GONE : View.VISIBLE);
        tvHelpCenter.setVisibility(TextUtils.isEmpty(BaseData.helpMainUrl) ? View.GONE : View.VISIBLE);
    }

    /**
     * Finds and binds the views once; it reads no account data.
     */
    private void initView() {
        tvName = findViewById(R.id.tvName);
        tvVerifyTag = findViewById(R.id.tvVerifyTag);
        tvMoney = findViewById(R.id.tvMoney);
        tvCanWithdrawAmount = findViewById(R.id.tvCanWithdrawAmount);
        tvInspectAmount = findViewById(R.id.tvInspectAmount);
        tvMoneyType = findViewById(R.id.tvMoneyType);

        ivSmallEye = findViewById(R.id.ivEye);
        vExplain = findViewById(R.id.ivExplain);
        btnWithdraw = findViewById(R.id.btnWithdraw);
        tvBankCardList = findViewById(R.id.tvBankCardList);
        tvBillList = findViewById(R.id.tvBillList);
        tvOnlineService = findViewById(R.id.tvOnlineService);
        tvHelpCenter = findViewById(R.id.tvHelpCenter);
        tvSetting = findViewById(R.id.tvSetting);

        ivSmallEye.setOnClickListener(this);
        tvBankCardList.setOnClickListener(this);
        tvBillList.setOnClickListener(this);
        tvOnlineService.setOnClickListener(this);
        tvSetting.setOnClickListener(this);
        vExplain.setOnClickListener(this);
        tvHelpCenter.setOnClickListener(this);
        btnWithdraw.setOnClickListener(this);

        swipeRefreshLayout = findViewById(R.id.swiperefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isNeedRefresh = true;
                refresh();
            }
        });
    }

    /**
     * Acts on both actions it was registered for, the wallet refresh and
     * "com.netease.epay.sdk.add.card.suc", without checking which one arrived.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isNeedRefresh = true;
            // In the background only the flag is set, and onResume then makes the request.
            if (!isBackground) {
                refresh();
            }
        }
    };

    private void refresh() {
        if (!isNeedRefresh) return;
        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }
        // A plain request body plus walletType "CBG_WALLET".
        JSONObject requestJo = new JsonBuilder().build();
        LogicUtil.jsonPut(requestJo, "walletType", "CBG_WALLET");
        HttpClient.startRequest("get_merchant_wallet_balance.htm", requestJo, false,
                this,
                new NetCallback<CBGAccountDetail>() {

                    @Override
                    public void onResponseArrived() {
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    public void success(FragmentActivity context, CBGAccountDetail accountDetail) {
                        // Updates the shared cache as well as this page, so a later visit starts
                        // from the fresh detail.
                        WalletData.cbgAccountDetail = accountDetail;
                        CBGAccountDetailActivity.this.accountDetail = accountDetail;
                        initContent();
                    }
                }, false);
        // Cleared as soon as the request is sent, so repeated onResume calls before the reply send
        // no second request.
        isNeedRefresh = false;
    }

    /**
     * Masking replaces all three amounts with "****" and hides the currency label. Otherwise each
     * string is parsed to a BigDecimal and formatted with grouping and two decimals, so "1234.5"
     * becomes "1,234.50" and "0" becomes "0.00". The withdrawable and inspected amounts also get a
     * "¥" prefix.
     */
    private void setAmount() {
        ivSmallEye.setImageResource(isHideAmount ? R.drawable.epaysdk_icon_num_off : R.drawable.epaysdk_icon_num_on);
        if (isHideAmount) {
            tvMoneyType.setVisibility(View.GONE);
            tvMoney.setText(amountMask);
            tvCanWithdrawAmount.setText(amountMask);
            tvInspectAmount.setText(amountMask);
        } else {
            DecimalFormat df = new DecimalFormat("#,##0.00");
            tvMoneyType.setVisibility(View.VISIBLE);
            tvMoney.setText(df.format(LogicUtil.getBigDecimalFromString(balanceInfo.walletAmount)));
            tvCanWithdrawAmount.setText("¥" + df.format(LogicUtil.getBigDecimalFromString(balanceInfo.withdrawAmount)));
            tvInspectAmount.setText("¥" + df.format(LogicUtil.getBigDecimalFromString(balanceInfo.inspectAmount)));
        }
    }

    /**
     * Every event from this page is sent with the same "my_cbg_wallet" and "wallet_page" labels.
     */
    private void trackData(String event) {
        DATrackUtil.trackEvent(event, "my_cbg_wallet", "wallet_page", null);
    }

    @Override
    public void onClick(View v) {
        if (v == ivSmallEye) {
            // Flips the state, redraws, then saves it, so the next visit opens in the same state.
            isHideAmount = !isHideAmount;
            setAmount();
            SharedPreferencesUtil.saveBoolean(this, KEY_IS_HIDE_AMOUNT, isHideAmount);
        } else if (v == btnWithdraw) {
            trackData("click_getMoney");
            CoreData.biz = BizType.BIZ_WITHDRAW;
            // CoreData.biz must be set before routing, and this route also carries the current
            // balanceInfo.
            ControllerRouter.route("dw", this, ControllerJsonBuilder.getDepositWithdrawJson(true, balanceInfo), null);
        } else if (v == tvBankCardList) {
            trackData("click_bankCard");
            Intent intent = new Intent(this, WalletBankCardHomeActivity.class);
            startActivity(intent);
        } else if (v == vExplain) {
            // Built on the first tap after each load, with that load's walletNote.
            if (noteWindow == null)
                noteWindow = new WalletNoteWindow(this, balanceInfo.walletNote);
            noteWindow.showTipPopupWindow(vExplain);
        } else if (v == tvSetting) {
            trackData("click_saveset");
            Bundle bundle = new Bundle();
            //支付管理界面:不显示修改密码提示
            bundle.putBoolean("showModifyPwdHint", false);
            JumpUtil.go2Activity(this, WalletPayManagerActivity.class, bundle);
        } else if (v == tvHelpCenter) {
            trackData("click_help");
            WebViewActivity.launch(this, BaseData.helpMainUrl);
        } else if (v == tvOnlineService) {
            trackData("click_service");
            WebViewActivity.launch(this, BaseData.onlineCustomerServiceUrl);
        } else if (v == tvBillList) {
            trackData("click_detail");
            // Reachable only when h5AccountDetail is non-empty, since initContent hides the row
            // otherwise.
            WebViewActivity.launch(this, accountDetail.h5AccountDetail);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The business type and cached detail are set before super.onCreate runs; subBizType is
        // cleared at the end of onDestroy.
        BaseData.subBizType = "CBGChannelWallet";
        this.accountDetail = WalletData.cbgAccountDetail;
        // Defaults to showing amounts when nothing was stored.
        isHideAmount = SharedPreferencesUtil.readBoolean(this, KEY_IS_HIDE_AMOUNT, false);
        FrameworkActivityManager.getInstance().setTempKeepActivityClass(this);
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("epaysdk.wallet.refresh");
        filter.addAction("com.netease.epay.sdk.add.card.suc");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(refreshReceiver, filter);
    }

    @Override
    protected void onCreateSdkActivity(Bundle bundle) {
        trackData("enter");
        CoreData.isOnWalletMode = true;
        setContentView(R.layout.epaysdk_actv_cbg_account_detail);
        initView();
        // initView must come first, since initContent writes to the views it finds.
        initContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(refreshReceiver);
        FrameworkActivityManager.getInstance().removeTempKeepActivityClass(this);
        //通知中间层
        WalletController controller = (WalletController) ControllerRouter.getController("wallet");
        // Passes a BaseEvent with code "000000" and this activity, but only when a "wallet"
        // controller is registered.
        if (controller != null) {
            controller.deal(new BaseEvent("000000", null, this));
        }
        BaseData.subBizType = null;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super.onResume and sends a request only when isNeedRefresh has been set.
        refresh();
    }

    @Override
    protected boolean isTransparentStatusBar() {
        return false;
    }
}
