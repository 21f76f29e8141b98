/*
 * Shows the complete list of bound bank cards, with a footer row that starts the card-binding
 * flow. Like the home screen, it reloads through a needRefrsh flag set by initial setup, the
 * epaysdk.wallet.refresh local broadcast and a successful bind, and consumes it in refresh() from
 * onResume or directly when in the foreground. After each bind flow it broadcasts the refresh
 * action so the home screen also reloads. When the server returns no cards the activity finishes
 * itself, and tapping a card opens WalletBankCardDetailActivity.
 */
package com.netease.epay.sdk.wallet.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.core.CoreData;
import com.netease.epay.sdk.base.datacoll.EpayDaTrackUtil;
import com.netease.epay.sdk.base.model.Card;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.view.ActivityTitleBar;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.model.BizType;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.wallet.R;
import com.netease.epay.sdk.wallet.model.QuickpayCardsArray;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WalletBankCardListActivity extends SdkActivity implements AdapterView.OnItemClickListener {

    private ActivityTitleBar activityTitleBar;
    WalletBankCardListAdapter adapter = null;
    /**
     * Pending-reload flag; refresh() clears it before sending its request, so repeated triggers
     * don't duplicate the load.
     */
    boolean needRefrsh = false;

    /**
     * Runs the card flow with the biz type switched to add-card, then restores BIZ_WALLET in the
     * callback whatever the result.
     */
    View.OnClickListener addCardClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EpayDaTrackUtil.trackEvent("cardBind", "myCard", "cardManage", "addButton", "click", null);

            CoreData.biz = BizType.BIZ_ADD_CARD;
            JSONObject data = ControllerJsonBuilder.getCardJson(false, 3, null);
            ControllerRouter.route("card", WalletBankCardListActivity.this, data, new ControllerCallback() {
                @Override
                public void dealResult(ControllerResult result) {
                    CoreData.biz = BizType.BIZ_WALLET;
                    // Only a successful bind reloads this list directly; in the background the
                    // flag waits for onResume.
                    if (result.isSuccess) {
                        needRefrsh = true;
                        if (!isBackground) {
                            refresh();
                        }
                    }
                    // Sent after every flow, successful or not, and delivered to every receiver
                    // registered for this action, including this activity's own.
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(WalletBankCardListActivity.this.getApplication());
                    if (broadcastManager != null) {
                        broadcastManager.sendBroadcast(new Intent("epaysdk.wallet.refresh"));
                    }
                }
            });
        }
    };

    /**
     * Receives reload requests sent by any screen, this one included, and defers the load to
     * onResume when in the background.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"epaysdk.wallet.refresh".equals(intent.getAction())) {
                return;
            }
            needRefrsh = true;
            if (!isBackground) {
                refresh();
            }
        }
    };

    public static void launch(Context context) {
        Intent intent = new Intent(context, WalletBankCardListActivity.class);
        context.startActivity(intent);
    }

    /**
     * Skips the request unless needRefrsh is set, and with cards replaces the adapter data; an
     * empty or null result closes the screen instead.
     */
    private synchronized void refresh() {
        if (!needRefrsh) {
            return;
        }
        JsonBuilder builder = new JsonBuilder();
        JSONObject data = builder.build();
        needRefrsh = false;
        HttpClient.startRequest("get_user_bank_card_list.htm", data, false, this, new NetCallback<QuickpayCardsArray>() {
            @Override
            public void success(FragmentActivity currentActivity, final QuickpayCardsArray info) {
                // For example, if the server returns zero cards, the activity finishes instead of
                // showing an empty list.
                if (info.cardInfos == null || info.cardInfos.size() == 0) {
                    WalletBankCardListActivity.this.finish();
                } else {
                    adapter.setDatas(info.cardInfos, false);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void back(View v) {
        EpayDaTrackUtil.trackEvent("cardBind", "myCard", "cardManage", "back", "click", null);
        super.back(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on the application context, matching the unregister in onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(refreshReceiver, new IntentFilter("epaysdk.wallet.refresh"));
    }

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        EpayDaTrackUtil.trackEvent("cardBind", "myCard", "cardManage", null, "enter", null);
        setContentView(R.layout.epaysdk_actv_wallet_bankcard_list);
        activityTitleBar = findViewById(R.id.atb);
        ListView listViewBank = findViewById(R.id.lv_wallet_bank_card_list);
        adapter = new WalletBankCardListAdapter(this, null);
        listViewBank.setAdapter(adapter);
        listViewBank.setOnItemClickListener(this);
        // The footer is added as non-selectable, so taps on it go only to addCardClick and not to
        // onItemClick.
        View footView = getLayoutInflater().inflate(R.layout.epaysdk_view_add_card, null);
        footView.setOnClickListener(addCardClick);
        listViewBank.addFooterView(footView, null, false);

        // Makes the first onResume load the cards.
        needRefrsh = true;

        activityTitleBar.setSubtitleShow(false);
        activityTitleBar.setDoneShow(false);
        activityTitleBar.setDividerShow(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Footer taps never arrive here, and the list has no header, so position indexes the
        // adapter directly.
        Card myCard = (Card) adapter.getItem(position);
        if (myCard != null) {

            Map<String, String> param = new HashMap<>();
            param.put("bankId", myCard.bankId);
            param.put("bankName", myCard.bankName);
            param.put("cardType", myCard.cardType);
            EpayDaTrackUtil.trackEvent("cardBind", "myCard", "cardManage", "cardInfo", "click", param);

            WalletBankCardDetailActivity.startActivity(this, myCard);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Does nothing unless needRefrsh has been set.
        refresh();
    }

    @Override
    protected boolean isTransparentStatusBar() {
        return false;
    }

}
