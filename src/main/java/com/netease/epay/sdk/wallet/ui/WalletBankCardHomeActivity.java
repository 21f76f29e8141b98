/*
 * Shows the wallet's bank-card home screen: a summary of the bound cards fetched from
 * get_user_bank_card_list.htm, an add-card entry, and a list of recommended banks fetched from
 * query_gate_sign_bank_list.htm. A needRefresh flag links the reload triggers: setup, a successful
 * add-card flow and the epaysdk.wallet.refresh local broadcast each set it, and refresh() consumes
 * it, either at once in the foreground or later from onResume. With four or more cards a link
 * opens WalletBankCardListActivity, and tapping a card opens WalletBankCardDetailActivity. The
 * global CoreData.biz and BaseData.subBizType are switched while this screen and its add-card flow
 * run, and restored afterwards.
 */
package com.netease.epay.sdk.wallet.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.core.CoreData;
import com.netease.epay.sdk.base.datacoll.EpayDaTrackUtil;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.model.Card;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.UiUtil;
import com.netease.epay.sdk.base.view.ActivityTitleBar;
import com.netease.epay.sdk.base_card.model.QuerySupportAddBanksInfo;
import com.netease.epay.sdk.base_card.model.SupportAddBank;
import com.netease.epay.sdk.base_card.ui.CardBankListAdapter;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.model.BizType;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.wallet.R;
import com.netease.epay.sdk.wallet.WalletController;
import com.netease.epay.sdk.wallet.model.QuickpayCardsArray;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WalletBankCardHomeActivity extends SdkActivity implements AdapterView.OnItemClickListener {
    /**
     * Key of the boolean extra written by launch and read in onCreate; a missing extra means
     * false.
     */
    private static final String EXTRA_KEY_DIRECT_MODE = "is_directMode";
    private ActivityTitleBar activityTitleBar;
    WalletBankCardListAdapter adapter = null;
    /**
     * Pending-reload flag, set by initial setup, the refresh broadcast and a successful add-card
     * flow, and cleared by refresh() just before its request goes out.
     */
    boolean needRefresh = false;
    private ListView listViewBank;
    private View vCardEmpty;
    private TextView tvCardsTitle;
    private ImageView ivCardsNext;
    private TextView tvCardsNext;
    private View vAddCard;
    /**
     * Layout params of the add-card view, read once on the first non-empty result and then reused,
     * so the margin below is recomputed from a fixed base.
     */
    ViewGroup.MarginLayoutParams layoutParams;
    private static final int FOOT_SPACE_VIEW_HEIGHT_DP = 50;
    /**
     * When true, destroying this screen also reports back to the wallet controller (see
     * onDestroy).
     */
    private boolean directMode = false;

    /**
     * Shared by the arrow icon and the text link, which refresh shows only when there are four or
     * more cards.
     */
    View.OnClickListener nextCardClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EpayDaTrackUtil.trackEvent("cardBind", "myCard", "topNavigationBar", "cardManage", "click", null);
            WalletBankCardListActivity.launch(WalletBankCardHomeActivity.this);
        }
    };

    View.OnClickListener addCardClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EpayDaTrackUtil.trackEvent("cardBind", "myCard", "topNavigationBar", "addButton", "click", null);
            addNewCard(null);
        }
    };

    /**
     * Lets other screens, such as WalletBankCardListActivity after its add-card flow, request a
     * reload. In the background the flag just stays set, and the next onResume performs the load.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"epaysdk.wallet.refresh".equals(intent.getAction())) {
                return;
            }
            needRefresh = true;
            if (!isBackground) {
                refresh();
            }
        }
    };


    /**
     * Top margin the add-card view had before any adjustment; every refresh subtracts from this
     * value rather than from the current margin, so repeated refreshes don't keep moving the view.
     */
    int oringinTopMargin = 0;

    /**
     * Starts the routed card-binding flow, either from the top add button with a null bankStyleId
     * or from a recommended bank with that bank's id.
     */
    private void addNewCard(String bankStyleId) {
        // The global biz type is switched for the duration of the card flow; the callback puts
        // back BIZ_WALLET whether or not the flow succeeded.
        CoreData.biz = BizType.BIZ_ADD_CARD;
        JSONObject data = ControllerJsonBuilder.getCardJson(false, 3, null);
        LogicUtil.jsonPut(data, "bankStyleId", bankStyleId);
        ControllerRouter.route("card", WalletBankCardHomeActivity.this, data, new ControllerCallback() {
            @Override
            public void dealResult(ControllerResult result) {
                CoreData.biz = BizType.BIZ_WALLET;
                // Only a successful bind marks the list stale; a cancelled or failed flow leaves
                // the displayed cards as they are.
                if (result.isSuccess) {
                    needRefresh = true;
                    if (!isBackground) {
                        refresh();
                    }
                }
            }
        });
    }

    /**
     * Entry point; directMode decides whether onDestroy notifies the wallet controller.
     */
    public static void launch(Context context, boolean directMode) {
        Intent intent = new Intent(context, WalletBankCardHomeActivity.class);
        intent.putExtra(EXTRA_KEY_DIRECT_MODE, directMode);
        context.startActivity(intent);
    }

    /**
     * Loads the card list only when needRefresh is set, so calling it from onResume, the broadcast
     * receiver and the add-card callback never issues a request for an unchanged list.
     */
    private synchronized void refresh() {
        if (!needRefresh) {
            return;
        }
        JsonBuilder builder = new JsonBuilder();
        JSONObject data = builder.build();
        // Clearing the flag before sending stops overlapping triggers from duplicating the
        // request; since nothing sets it again on failure, a failed load is retried only after
        // another trigger.
        needRefresh = false;
        HttpClient.startRequest("get_user_bank_card_list.htm", data, false, this, new NetCallback<QuickpayCardsArray>() {
            @Override
            public void success(FragmentActivity currentActivity, final QuickpayCardsArray info) {
                // The adapter receives info.cardInfos before the null or empty check below, so the
                // list is also cleared when no cards come back.
                adapter.setDatas(info.cardInfos, true);
                adapter.notifyDataSetChanged();
                String title;
                // No cards: show the empty-state view, hide the link to the full list and set a
                // zero-count title.
                if (info.cardInfos == null || info.cardInfos.size() == 0) {
                    vCardEmpty.setVisibility(View.VISIBLE);
                    tvCardsNext.setVisibility(View.GONE);
                    ivCardsNext.setVisibility(View.GONE);
                    title = "我的银行卡 (0张)";
                } else {
                    // One to three cards hide the link to the full list, four or more show it; for
                    // example 5 cards show the link and a title count of 5.
                    if (info.cardInfos.size() < 4) {
                        tvCardsNext.setVisibility(View.GONE);
                        ivCardsNext.setVisibility(View.GONE);
                    } else {
                        tvCardsNext.setVisibility(View.VISIBLE);
                        ivCardsNext.setVisibility(View.VISIBLE);
                    }
                    vCardEmpty.setVisibility(View.GONE);
                    title = String.format("我的银行卡 (%s张)", info.cardInfos.size());
                    // Example: with an original top margin of 200px and 3 items in the adapter,
                    // the margin becomes 200 minus twice the pixel size of 16dp.
                    if (layoutParams == null) {
                        layoutParams = (ViewGroup.MarginLayoutParams) vAddCard.getLayoutParams();
                        oringinTopMargin = layoutParams.topMargin;
                    }
                    // pull the add-card view up by 16dp for every card after the first
                    layoutParams.topMargin = oringinTopMargin - (adapter.getCount() - 1) * UiUtil.dp2px(WalletBankCardHomeActivity.this
                            , FOOT_SPACE_VIEW_HEIGHT_DP - 34);
                    // Setting the params again makes the view pick up the changed margin.
                    vAddCard.setLayoutParams(layoutParams);
                }

                tvCardsTitle.setText(title);
                // Re-run after every load because the number of rows may have changed.
                UiUtil.updateHeight(listViewBank);
            }
        });
    }

    /**
     * Fetches the banks available for quickPaySign binding; with none the section is hidden,
     * otherwise tapping one starts addNewCard with that bank's bankStyleId.
     */
    private void requestRecommendBankCard() {
        HttpClient.startRequest("query_gate_sign_bank_list.htm"
                , new JsonBuilder().addBizType().setBizType("quickPaySign").build(), false, this
                , new NetCallback<QuerySupportAddBanksInfo>() {
                    @Override
                    public void success(FragmentActivity currentActivity, QuerySupportAddBanksInfo info) {
                        ListView lvBank = findViewById(R.id.lv_banks);
                        if (info == null || !info.hasSupportBanks()) {
                            lvBank.setVisibility(View.GONE);
                            return;
                        }
                        lvBank.setVisibility(View.VISIBLE);
                        View header = getLayoutInflater().inflate(R.layout.epaysdk_item_bank_header, null);
                        // The header is not selectable, so it never reaches the item listener; it
                        // is added on each success, and this method runs only from
                        // onCreateSdkActivity.
                        lvBank.addHeaderView(header, null, false);
                        // A local adapter for the recommended banks, separate from the card-list
                        // field of the same name.
                        CardBankListAdapter adapter = new CardBankListAdapter(WalletBankCardHomeActivity.this);
                        adapter.setData(info.supportBanks, false);
                        adapter.setOnItemClickListener(new CardBankListAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(SupportAddBank item) {
                                EpayDaTrackUtil.trackEvent("cardBind", "addCard", "noCardInputBind", "noCardInputList", "click", null);
                                addNewCard(item.bankStyleId);
                            }

                            @Override
                            public void onItemDelete(SupportAddBank item) {
                            }
                        });
                        lvBank.setAdapter(adapter);
                        UiUtil.updateHeight(lvBank);
                    }
                });
    }

    @Override
    public void back(View v) {
        EpayDaTrackUtil.trackEvent("cardBind", "myCard", "topNavigationBar", "back", "click", null);
        super.back(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the current sub-business as card management for this screen's lifetime; onDestroy
        // resets it to null.
        BaseData.subBizType = "manageBankCard";
        Intent intent = getIntent();
        if (intent != null) {
            directMode = intent.getBooleanExtra(EXTRA_KEY_DIRECT_MODE, false);
        }
        // Registered on the application context, matching the unregister in onDestroy, so
        // broadcasts arrive from creation until destruction.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(refreshReceiver, new IntentFilter("epaysdk.wallet.refresh"));
    }

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        EpayDaTrackUtil.trackEvent("cardBind", "myCard", null, null, "enter", null);

        setContentView(R.layout.epaysdk_actv_wallet_bankcard_home);
        activityTitleBar = findViewById(R.id.atb);
        listViewBank = findViewById(R.id.lv_wallet_bank_card_list);
        tvCardsTitle = findViewById(R.id.tv_cards_title);
        vCardEmpty = findViewById(R.id.ll_wallet_bank_card_empty);
        ivCardsNext = findViewById(R.id.iv_cards_next);
        tvCardsNext = findViewById(R.id.tv_cards_next);
        ivCardsNext.setOnClickListener(nextCardClick);
        tvCardsNext.setOnClickListener(nextCardClick);
        // Starts without data; refresh fills it once the card list arrives.
        adapter = new WalletBankCardListAdapter(this, null);
        listViewBank.setAdapter(adapter);
        listViewBank.setOnItemClickListener(this);
        vAddCard = findViewById(R.id.v_add_card);
        vAddCard.setOnClickListener(addCardClick);

        // Makes the first onResume perform the initial card load.
        needRefresh = true;

        activityTitleBar.setSubtitleShow(false);
        activityTitleBar.setDoneShow(false);
        activityTitleBar.setDividerShow(false);

        // Recommended banks load once per creation, independently of needRefresh.
        requestRecommendBankCard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseData.subBizType = null;
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(refreshReceiver);

        // In direct mode the controller registered as "wallet", if any, receives a BaseEvent with
        // code "000000" and this activity when the screen closes.
        if (directMode) {
            WalletController controller = (WalletController) ControllerRouter.getController("wallet");
            if (controller != null) {
                controller.deal(new BaseEvent("000000", null, this));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The card list has no header view, so position indexes the adapter directly; a null item
        // is ignored.
        Card myCard = (Card) adapter.getItem(position);
        if (myCard != null) {
            Map<String, String> param = new HashMap<>();
            param.put("bankId", myCard.bankId);
            param.put("bankName", myCard.bankName);
            param.put("cardType", myCard.cardType);
            EpayDaTrackUtil.trackEvent("cardBind", "myCard", "topNavigationBar", "cardInfo", "click", param);

            WalletBankCardDetailActivity.startActivity(this, myCard);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads only if something has set needRefresh, including broadcasts that arrived while in
        // the background.
        refresh();
    }

    @Override
    protected boolean isTransparentStatusBar() {
        return false;
    }
}
