/*
 * Exercises the wallet's bank-card screens against the local PayServer, whose account.cards list
 * is the store the pages load from. openHome launches WalletBankCardHomeActivity from a
 * FragmentActivity and waits for the bank list adapter, and title reads the card-count heading.
 * Changes made to the server's card list reach open pages through the local broadcast
 * "epaysdk.wallet.refresh", which both the home and list pages act on. storeCreditCard puts one
 * credit card on the server for the detail page test, which unbinds it.
 */
package com.netease.epay.sdk.wallet;

import static com.netease.epay.sdk.EpayTests.await;
import static com.netease.epay.sdk.EpayTests.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.epay.sdk.base.model.Card;
import com.netease.epay.sdk.base.ui.TwoButtonMessageFragment;
import com.netease.epay.sdk.base_card.CardRouteTest;
import com.netease.epay.sdk.wallet.ui.WalletBankCardDetailActivity;
import com.netease.epay.sdk.wallet.ui.WalletBankCardHomeActivity;
import com.netease.epay.sdk.wallet.ui.WalletBankCardListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import stubs.epay.PayServer;

@RunWith(RobolectricTestRunner.class)
public class CardHomeTest {
    private PayServer.Account account;

    @Before
    public void setUp() throws Exception {
        account = signIn();
    }

    private WalletBankCardHomeActivity openHome() {
        FragmentActivity wallet = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WalletBankCardHomeActivity.launch(wallet, false);
        WalletBankCardHomeActivity home = Robolectric.buildActivity(WalletBankCardHomeActivity.class, shadowOf(wallet).getNextStartedActivity()).setup().get();
        // The bank list adapter is set only after the server answers, so the page is not returned
        // earlier.
        await(() -> ((ListView) home.findViewById(R.id.lv_banks)).getAdapter() != null);
        return home;
    }

    private static String title(FragmentActivity home) {
        return ((TextView) home.findViewById(R.id.tv_cards_title)).getText().toString();
    }

    @Test
    public void cardHomeAddsACardThroughTheCardRouteAndShowsMoreAtFour() {
        WalletBankCardHomeActivity home = openHome();
        // The heading counts the account's cards. With none, the empty-state area is visible.
        await(() -> "我的银行卡 (0张)".equals(title(home)));
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_wallet_bank_card_empty).getVisibility());
        // the header and the four banks of the stand-in
        assertEquals(1 + 4, ((ListView) home.findViewById(R.id.lv_banks)).getAdapter().getCount());

        home.findViewById(R.id.v_add_card).performClick();
        CardRouteTest.addCard(home, "6222021234567890", "13800138000");
        await(() -> "我的银行卡 (1张)".equals(title(home)));
        // The "more" link stays hidden at one card. It appears once the count reaches four.
        assertEquals(View.GONE, home.findViewById(R.id.tv_cards_next).getVisibility());

        for (int i = 0; i < 3; i++) {
            // Copies the first card into three new maps, bringing the server to four cards.
            account.cards.add(new HashMap<>(account.cards.get(0)));
        }
        // The refresh broadcast makes the open home page reload its cards from the server.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("epaysdk.wallet.refresh"));
        await(() -> "我的银行卡 (4张)".equals(title(home)));
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_cards_next).getVisibility());

        home.findViewById(R.id.tv_cards_next).performClick();
        WalletBankCardListActivity list = Robolectric.buildActivity(WalletBankCardListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView rows = list.findViewById(R.id.lv_wallet_bank_card_list);
        // The list page shows the four cards plus one extra row.
        await(() -> rows.getAdapter().getCount() == 4 + 1);
        account.cards.clear();
        // Once the cards are cleared and a refresh is sent, the list page finishes itself.
        LocalBroadcastManager.getInstance(list).sendBroadcast(new Intent("epaysdk.wallet.refresh"));
        await(list::isFinishing);
    }

    @Test
    public void cardHomeShowsEveryRecommendedBank() {
        ListView banks = openHome().findViewById(R.id.lv_banks);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // getChildCount counts only rows that were laid out, so this shows that the header and all
        // four banks fit on screen.
        assertEquals(1 + 4, banks.getChildCount());
        // the last bank's row is whole
        assertEquals(banks.getHeight(), banks.getChildAt(4).getBottom());
    }

    /** The account's credit card qp1, which supports repayment. */
    static void storeCreditCard(PayServer.Account account) {
        // The keys follow the server's card record. The quickPayId qp1 is what the detail page's
        // Card matches.
        Map<String, Object> stored = new HashMap<>();
        stored.put("quickPayId", "qp1");
        stored.put("bankName", "招商银行");
        stored.put("cardType", "CREDIT");
        stored.put("isSupportRepay", true);
        account.cards.add(stored);
    }

    @Test
    public void cardDetailUnbindsAfterConfirmingAndTellsTheWallet() {
        storeCreditCard(account);
        Card card = new Card();
        card.quickPayId = "qp1";
        card.bankName = "招商银行";
        card.cardType = "CREDIT";
        card.cardNoTail = "7890";
        card.isSupportRepay = true;
        boolean[] refreshed = new boolean[1];
        FragmentActivity list = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Records whether the detail page sends the wallet refresh broadcast after unbinding.
        LocalBroadcastManager.getInstance(list).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                refreshed[0] = true;
            }
        }, new android.content.IntentFilter("epaysdk.wallet.refresh"));

        WalletBankCardDetailActivity.startActivity(list, card);
        WalletBankCardDetailActivity detail = Robolectric.buildActivity(WalletBankCardDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("信用卡", ((TextView) detail.findViewById(R.id.tv_bank_type)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_credit_repayment).getVisibility());
        // Launching again with isSupportRepay false hides the repayment row. The detail page
        // already built keeps its own card.
        card.isSupportRepay = false;
        WalletBankCardDetailActivity.startActivity(list, card);
        Intent noRepay = shadowOf(list).getNextStartedActivity();
        assertEquals(View.GONE, Robolectric.buildActivity(WalletBankCardDetailActivity.class, noRepay).setup().get().findViewById(R.id.rl_credit_repayment).getVisibility());

        detail.findViewById(R.id.tv_cancel_card).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The confirmation is a TwoButtonMessageFragment tagged cancel_card, and its right button
        // confirms the unbind.
        TwoButtonMessageFragment confirm = (TwoButtonMessageFragment) detail.getSupportFragmentManager().findFragmentByTag("cancel_card");
        confirm.getView().findViewById(com.netease.epay.sdk.base0.R.id.btn_right).performClick();
        await(detail::isFinishing);
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
        assertTrue(account.cards.isEmpty());
        // A confirmed unbind removes the card on the server, shows the toast, finishes the page
        // and broadcasts the refresh.
        assertTrue(refreshed[0]);
    }
}
