/*
 * Shows one bound bank card passed as a Parcelable Card extra: its bank name, type, number tail,
 * optional phone, cash-time and quota rows, a coloured card background and an optional credit-card
 * repayment entry. Tapping unbind opens a confirm dialog. On confirm it calls delete_card.htm,
 * tracks the outcome, broadcasts "epaysdk.wallet.refresh" so listening wallet screens reload, and
 * finishes. The repayment entry calls synQuickPay2RepayCredit.htm and, when a URL comes back,
 * leaves the SDK through SdkExitKeeper with code FC1906 and that URL attached.
 */
package com.netease.epay.sdk.wallet.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.core.SdkExitKeeper;
import com.netease.epay.sdk.base.datacoll.EpayDaTrackUtil;
import com.netease.epay.sdk.base.model.Card;
import com.netease.epay.sdk.base.model.DemoteCfgData;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.ui.TwoButtonMessageFragment;
import com.netease.epay.sdk.base.util.AppUtils;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.ToastUtil;
import com.netease.epay.sdk.base.util.UiUtil;
import com.netease.epay.sdk.base.view.NetLoadImageView;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.wallet.R;
import com.netease.epay.sdk.wallet.model.RepayCreditInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WalletBankCardDetailActivity extends SdkActivity {

    /**
     * onCreateSdkActivity reads the extra through the same literal string rather than this
     * constant, so the two must change together.
     */
    public static final String CARD_INFO_KEY = "goto_bank_detail_info_json";
    private Card card;

    public static void startActivity(Context context, Card card){
        Intent intent = new Intent(context, WalletBankCardDetailActivity.class);
        intent.putExtra(CARD_INFO_KEY, card);
        context.startActivity(intent);
    }

    @Override
    public void back(View v){
        EpayDaTrackUtil.trackEvent("cardBind", "myCard", "cardInfo", "back", "click", null);
        super.back(v);
    }

    /**
     * Checks three conditions in order: a protecting repaymentDegrade config hides the entry, then
     * a host that is neither the Epay app nor the SDK hides it, and only then does the card's own
     * isSupportRepay flag decide. Dereferences card, so it must run after the null check.
     */
    private boolean showCreditRePayment(){
        if (BaseData.sCfgData != null && DemoteCfgData.isProtect(BaseData.sCfgData.repaymentDegrade)){
            return false;
        }
        //仅在 Epay 应用或 SDK 内支持触发信用卡还款
        if(!AppUtils.isEpayApp(this) && !AppUtils.isEpaySDK(this)){
            return false;
        }
        return card.isSupportRepay;
    }

    /**
     * Sends the card's quickPayId and thirdPartyAppId. Only success is handled, and only a
     * non-empty repayCreditCardUrl leads anywhere: it is put under "serviceDirectUrl" and passed
     * to callExitFailed with code FC1906. A missing or empty URL leaves the user on this screen.
     */
    private void synQuickPay2RepayCredit() {
        JSONObject bodyJson = new JsonBuilder().build();
        LogicUtil.jsonPut(bodyJson, "quickPayId", card.getBankQuickPayId());
        LogicUtil.jsonPut(bodyJson, "thirdPartyAppId", card.thirdPartyAppId);
        HttpClient.startRequest("synQuickPay2RepayCredit.htm", bodyJson, false, this, new NetCallback<RepayCreditInfo>() {
            @Override
            public void success(FragmentActivity activity, RepayCreditInfo data) {
                if (data != null && !TextUtils.isEmpty(data.repayCreditCardUrl)) {
                    JSONObject extraJson = new JSONObject();
                    LogicUtil.jsonPut(extraJson, "serviceDirectUrl", data.repayCreditCardUrl);
                    SdkExitKeeper.callExitFailed("FC1906", "触发信用卡还款", extraJson);
                }
            }
        });
    }

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        EpayDaTrackUtil.trackEvent("cardBind", "myCard", "cardInfo", null, "enter" ,null);
        setContentView(R.layout.epaysdk_actv_wallet_bankcard_detail);
        if (getIntent() != null) {
            card = getIntent().getParcelableExtra("goto_bank_detail_info_json");
        }
        // Without a card there is nothing to show; the return stops the remaining setup, which
        // dereferences card throughout.
        if (card == null) {
            finish();
            return;
        }
        updateCardInfo();
        NetLoadImageView ivBankIcon = findViewById(R.id.iv_bank_icon);
        ivBankIcon.defaultRes(card.getIconDefaultRes()).setImageUrl(card.getIconUrl());

        ((TextView)findViewById(R.id.tv_bank_name)).setText(card.bankName);
        ((TextView)findViewById(R.id.tv_bank_type)).setText(Card.getCardDesFromCardType(card.cardType));
        ((TextView)findViewById(R.id.tv_bank_num)).setText(card.cardNoTail);

        findViewById(R.id.tv_cancel_card).setOnClickListener(cancelListener);

        GradientDrawable drawable = new GradientDrawable();
        //未配置银行颜色时使用默认色值
        String bankColor = "#ff5b5b";
        if (!TextUtils.isEmpty(card.bankStyleColor)){
            // Adds a missing leading '#', so "1E90FF" becomes "#1E90FF". Color.parseColor throws
            // IllegalArgumentException for a value it cannot parse, such as a three-digit code.
            bankColor = card.bankStyleColor.startsWith("#")?card.bankStyleColor:("#" + card.bankStyleColor);
        }
        drawable.setColor(Color.parseColor(bankColor));
        // The 8 dp radius is converted to pixels for the current screen density.
        drawable.setCornerRadius(UiUtil.dp2px(this, 8));
        findViewById(R.id.rl_item_bankcard).setBackgroundDrawable(drawable);

        RelativeLayout rePaymentView = findViewById(R.id.rl_credit_repayment);
        // Either shows the row with its click handler or hides it, so the entry never appears
        // without something to do.
        if (showCreditRePayment()) {
            rePaymentView.setVisibility(View.VISIBLE);
            rePaymentView.setOnClickListener(v -> synQuickPay2RepayCredit());
        } else {
            rePaymentView.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean isTransparentStatusBar(){
        return false;
    }

    /**
     * Hides each of the phone, cash-time and quota rows when its value is empty. The quota is
     * shown per transaction, e.g. "5000" becomes "¥5000/次".
     */
    private void updateCardInfo(){
        if (TextUtils.isEmpty(card.getMobilePhone())) {
            findViewById(R.id.rl_phone).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tv_phone)).setText(card.getMobilePhone());
        }
        if (TextUtils.isEmpty(card.getDrawCashTime())) {
            findViewById(R.id.rl_time).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tv_time)).setText(card.getDrawCashTime());
        }
        if (TextUtils.isEmpty(card.getDrawCashQuota())) {
            findViewById(R.id.rl_quota).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tv_quota)).setText(String.format("¥%s/次", card.getDrawCashQuota()));
        }
    }

    /**
     * Created with the activity, but reads card only at click time, after onCreateSdkActivity has
     * set it.
     */
    private View.OnClickListener cancelListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            EpayDaTrackUtil.trackEvent("cardBind", "myCard", "cardInfo", "unBindCard", "click", null);
            TwoButtonMessageFragment fragment = TwoButtonMessageFragment.getInstance(new TwoButtonMessageFragment.ITwoBtnFragCallback() {
                @Override
                public String getMsg() {
                    return "是否确定解绑该银行卡？";
                }

                @Override
                public void rightClick() {
                    // Runs only when the user confirms in the dialog; the request carries just the
                    // card's quickPayId.
                    JSONObject bodyJson = new JsonBuilder().build();
                    LogicUtil.jsonPut(bodyJson, "quickPayId", card.getBankQuickPayId());
                    HttpClient.startRequest("delete_card.htm", bodyJson, false, WalletBankCardDetailActivity.this, new NetCallback<Object>() {
                        @Override
                        public boolean parseFailureBySelf(NewBaseResponse originRes) {
                            Map<String, String> extrade = new HashMap<>();
                            extrade.put("result", "FAILED");
                            extrade.put("errorSource", "after");
                            extrade.put("errorCode", originRes.retcode);
                            extrade.put("errorMsg", originRes.retdesc);
                            extrade.put("frid", clientRequestId);
                            EpayDaTrackUtil.trackEvent("cardBind", "myCard", "cardInfo", "unBindCard" ,"callResult", extrade);
                            return super.parseFailureBySelf(originRes);
                        }

                        @Override
                        public void success(FragmentActivity activity, Object data) {
                            Map<String, String> extrade = new HashMap<>();
                            extrade.put("result", "SUCCESS");
                            extrade.put("frid", clientRequestId);
                            EpayDaTrackUtil.trackEvent("cardBind", "myCard", "cardInfo", "unBindCard" ,"callResult", extrade);
                            if (!TextUtils.isEmpty(card.getBankQuickPayId())) {
                                //仅在卡有 quickPayId 时提示
                               ToastUtil.show(activity, "解绑成功");
                            }
                            //无论是否有 quickPayId 都发送本地刷新通知
                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(WalletBankCardDetailActivity.this.getApplication());
                            if (localBroadcastManager != null) {
                                // Uses the same action that MarketAccountDetailActivity registers
                                // for, so its balance reloads after the card is removed.
                                Intent intent = new Intent("epaysdk.wallet.refresh");
                                localBroadcastManager.sendBroadcast(intent);
                            }
                            // Closes the detail screen only on success; after a failure the user
                            // stays here.
                            finish();
                        }
                    });
                }
            });
            fragment.show(getSupportFragmentManager(), "cancel_card");
        }
    };
}
