/*
 * Opens the wallet the way a game does, through ControllerRouter.route("wallet"), and checks each
 * wallet page against a seeded stub account. openWallet runs the host activity and the transparent
 * loader page and returns the intent for the wallet page, which each test then builds itself. The
 * route callback fills the one-slot result array, so a test can read the code the wallet flow
 * ended with, or see from null that the flow is still open. Tests click through rows, send refresh
 * broadcasts or change the stub account between visits.
 */
package com.netease.epay.sdk.wallet;

import static com.netease.epay.sdk.EpayTests.await;
import static com.netease.epay.sdk.EpayTests.next;
import static com.netease.epay.sdk.EpayTests.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.core.CoreData;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.model.BizType;
import com.netease.epay.sdk.psw.SetPwdActivity;
import com.netease.epay.sdk.psw.VerifyPwdActivity;
import com.netease.epay.sdk.wallet.ui.AccountDetailActivity;
import com.netease.epay.sdk.wallet.ui.CBGAccountDetailActivity;
import com.netease.epay.sdk.wallet.ui.MarketAccountDetailActivity;
import com.netease.epay.sdk.wallet.ui.RedPaperActivity;
import com.netease.epay.sdk.wallet.ui.WalletBankCardDetailActivity;
import com.netease.epay.sdk.wallet.ui.WalletBankCardHomeActivity;
import com.netease.epay.sdk.wallet.ui.WalletPayManagerActivity;
import com.netease.epay.sdk.wallet.ui.WalletTransparentActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import stubs.epay.PayServer;
import stubs.epay.VerifyEndpoints;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    /**
     * Stub-server account signed in before each test; tests change its fields to alter what the
     * next wallet fetch returns.
     */
    private PayServer.Account account;
    /**
     * One slot so the route callback lambda can store the ControllerResult; it stays null until
     * the wallet flow ends.
     */
    private final ControllerResult[] result = new ControllerResult[1];

    @Before
    public void setUp() throws Exception {
        account = signIn();
        // 123456 cents is shown as 1234.56 on the main wallet and as 1,234.56 on the CBG and
        // market wallets.
        account.balanceCents = 123456;
        account.realName = "张三";
        account.extra.put("hongbaoCount", 2);
        account.extra.put("couponMainUrl", "https://coupon.example/main");
        // With the balance above, the CBG page shows 234.56 under inspection and 1000.00
        // withdrawable, since 123456 − 23456 = 100000 cents.
        account.extra.put("inspectCents", 23456L);
        account.cards.add(new HashMap<>());
    }

    /** Routes "wallet" with the channel; the loader page fetches the wallet and opens its page. */
    private Intent openWallet(int channel) throws Exception {
        // A plain FragmentActivity acts as the game that routes the call; the loader is built from
        // the intent that activity started.
        Activity game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ControllerRouter.route("wallet", game, new JSONObject().put("channel", channel), r -> result[0] = r);
        Activity loader = Robolectric.buildActivity(WalletTransparentActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // The loader finishing is the sign that the fetch has been answered, so its started intent
        // is read only after that.
        await(() -> loader.isFinishing());
        return shadowOf(loader).getNextStartedActivity();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void eachChannelShowsItsWalletAndClosingAnswers000000() throws Exception {
        ActivityController<AccountDetailActivity> main = Robolectric.buildActivity(AccountDetailActivity.class, openWallet(0)).setup();
        assertEquals("1234.56", text(main.get(), R.id.tvBalanceAmount));
        assertEquals("1张", text(main.get(), R.id.tvCardsCount));
        assertEquals("2个", text(main.get(), R.id.tvRedPapersCount));
        // Destroying the main wallet page is what ends the flow and sends 000000 to the route
        // callback.
        main.pause().stop().destroy();
        assertEquals("000000", result[0].code);

        ActivityController<CBGAccountDetailActivity> cbg = Robolectric.buildActivity(CBGAccountDetailActivity.class, openWallet(1)).setup();
        // The real name keeps only its last character, so 张三 shows as *三 in the title.
        assertEquals("*三的钱包", text(cbg.get(), R.id.tvName));
        assertEquals("1,234.56", text(cbg.get(), R.id.tvMoney));
        assertEquals("¥1,000.00", text(cbg.get(), R.id.tvCanWithdrawAmount));
        assertEquals("¥234.56", text(cbg.get(), R.id.tvInspectAmount));
        // Withdraw is enabled because the withdrawable amount is above zero; the zero-balance
        // visit in the CBG test sees it disabled.
        assertTrue(cbg.get().findViewById(R.id.btnWithdraw).isEnabled());

        Intent market = openWallet(3);
        assertEquals(MarketAccountDetailActivity.class.getName(), market.getComponent().getClassName());
        assertEquals("1,234.56", text(Robolectric.buildActivity(MarketAccountDetailActivity.class, market).setup().get(), R.id.tvMoney));
        // reopened in a restored process, which has no cached detail
        WalletData.marketAccountDetail = null;
        MarketAccountDetailActivity restored = Robolectric.buildActivity(MarketAccountDetailActivity.class, market).setup().get();
        // Without WalletData.marketAccountDetail the page hides its bill list entry.
        assertEquals(View.GONE, restored.findViewById(R.id.tvBillList).getVisibility());
    }

    @Test
    public void aServerRefusalClosesTheWalletWithItsCode() throws Exception {
        // An expired session makes the stub server refuse the wallet fetch, and the route must end
        // with the refusal code 016001.
        BaseData.getBus().sessionId = "expired";
        openWallet(0);
        assertEquals("016001", result[0].code);
    }

    @Test
    public void mainWalletActionsAndRefresh() throws Exception {
        AccountDetailActivity main = Robolectric.buildActivity(AccountDetailActivity.class, openWallet(0)).setup().get();
        // Each click is checked right after it, because getNextStartedActivity consumes the oldest
        // unread start.
        main.findViewById(R.id.btn_withdraw).performClick();
        // Withdraw starts a business flow rather than a page, so CoreData.biz is what shows it was
        // reached.
        assertEquals(BizType.BIZ_WITHDRAW, CoreData.biz);
        main.findViewById(R.id.rl_redpaper).performClick();
        Intent redPaper = shadowOf(main).getNextStartedActivity();
        assertEquals(RedPaperActivity.class.getName(), redPaper.getComponent().getClassName());
        assertEquals("https://coupon.example/main", redPaper.getStringExtra(RedPaperActivity.KEY_REDPAPER_URL));
        main.findViewById(R.id.rl_item_bankcard).performClick();
        assertEquals(WalletBankCardHomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.rl_paymanage).performClick();
        assertEquals(WalletPayManagerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The frozen message makes the refreshed page show 余额不可用 in place of an amount, so the 100
        // cents never appear as 1.00.
        account.balanceCents = 100;
        account.extra.put("balanceFrozenMsg", "账户冻结");
        // The local broadcast makes the open page fetch the wallet again from the changed account.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("epaysdk.wallet.refresh"));
        await(() -> "余额不可用".equals(text(main, R.id.tvBalanceAmount)));

        // the server's balance part is down: the refreshed page reads it as unavailable
        account.extra.put("balanceDown", true);
        account.cards.add(new HashMap<>());
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("epaysdk.wallet.refresh"));
        // The balance text is the same before and after this refresh, so the second card appearing
        // is what proves the new answer has been applied before the balance is checked.
        await(() -> "2张".equals(text(main, R.id.tvCardsCount)));
        assertEquals("余额不可用", text(main, R.id.tvBalanceAmount));
    }

    @Test
    public void changingThePasswordFromPaySettingsKeepsTheWalletOpen() throws Exception {
        // With a short password on the account, the pay settings page shows its modify-password
        // row once it has loaded, which the wait below relies on.
        VerifyEndpoints.setShortPwd(account, "123456", "f1");
        AccountDetailActivity main = Robolectric.buildActivity(AccountDetailActivity.class, openWallet(0)).setup().get();
        main.findViewById(R.id.rl_paymanage).performClick();
        WalletPayManagerActivity settings = Robolectric.buildActivity(WalletPayManagerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        await(() -> settings.findViewById(R.id.tv_modify_pwd).getVisibility() == View.VISIBLE);
        settings.findViewById(R.id.tv_modify_pwd).performClick();
        ((EditText) next(VerifyPwdActivity.class).findViewById(R.id.et_verify_pwd)).setText("123456");
        SetPwdActivity setPwd = next(SetPwdActivity.class);
        // Two rounds: the new password is typed and submitted once, then again to confirm it.
        for (int i = 0; i < 2; i++) {
            ((EditText) setPwd.findViewById(R.id.et_pwd)).setText("222222");
            setPwd.findViewById(R.id.btn_pwd_next).performClick();
        }
        // The server holding the new password proves the change was submitted; idling afterwards
        // lets the set page run its finish.
        await(() -> VerifyEndpoints.shortPwdMatches(account, "222222"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setPwd.isFinishing());
        // Only the set-password page closes; the settings page, the wallet and the route stay
        // open, so no result has been sent.
        assertFalse(settings.isFinishing() || main.isFinishing());
        assertNull(result[0]);
    }

    @Test
    public void theConfigOfRegisterWithoutUiShowsAndOpensHelpAndService() throws Exception {
        Map<?, ?> urls = (Map<?, ?>) PayServer.state().config.get("epaysdk_static_urls");
        // Cleared first so that the wait below passes only once the register call has loaded the
        // config.
        BaseData.helpMainUrl = null;
        ControllerRouter.route("register", Robolectric.buildActivity(FragmentActivity.class).setup().get(), new JSONObject().put("isNeedUI", false), r -> { });
        await(() -> urls.get("helpMainUrl").equals(BaseData.helpMainUrl));
        // A CBG wallet opened after that config shows both entries and opens the helpMainUrl and
        // onlineCustomerServiceUrl taken from it.
        CBGAccountDetailActivity cbg = Robolectric.buildActivity(CBGAccountDetailActivity.class, openWallet(1)).setup().get();
        assertEquals(View.VISIBLE, cbg.findViewById(R.id.tvHelpCenter).getVisibility());
        assertEquals(View.VISIBLE, cbg.findViewById(R.id.tvOnlineService).getVisibility());
        cbg.findViewById(R.id.tvHelpCenter).performClick();
        assertEquals(urls.get("helpMainUrl"), shadowOf(cbg).getNextStartedActivity().getStringExtra("url"));
        cbg.findViewById(R.id.tvOnlineService).performClick();
        assertEquals(urls.get("onlineCustomerServiceUrl"), shadowOf(cbg).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void cbgWalletHidesAmountsAcrossVisitsAndOpensItsPages() throws Exception {
        account.extra.put("h5AccountDetail", "https://bills.example/list");
        CBGAccountDetailActivity cbg = Robolectric.buildActivity(CBGAccountDetailActivity.class, openWallet(1)).setup().get();
        // The eye switches amounts to ****, and the choice outlasts the page: the next visit still
        // shows the withdrawable amount masked.
        cbg.findViewById(R.id.ivEye).performClick();
        assertEquals("****", text(cbg, R.id.tvMoney));
        cbg.findViewById(R.id.tvBillList).performClick();
        assertEquals("https://bills.example/list", shadowOf(cbg).getNextStartedActivity().getStringExtra("url"));

        account.balanceCents = 0;
        // With the balance at 0 there is nothing to withdraw, so the withdraw button is disabled.
        CBGAccountDetailActivity again = Robolectric.buildActivity(CBGAccountDetailActivity.class, openWallet(1)).setup().get();
        assertEquals("****", text(again, R.id.tvCanWithdrawAmount));
        assertFalse(again.findViewById(R.id.btnWithdraw).isEnabled());
    }

    @Test
    public void aCreditCardThatSupportsRepaymentHandsTheGameItsRepaymentPage() throws Exception {
        // The account then holds only the credit card, so position 0 in the card list is that
        // card.
        account.cards.clear();
        CardHomeTest.storeCreditCard(account);
        ControllerRouter.exit("FC0000", "flows that earlier tests left running");
        AccountDetailActivity main = Robolectric.buildActivity(AccountDetailActivity.class, openWallet(0)).setup().get();
        main.findViewById(R.id.rl_item_bankcard).performClick();
        WalletBankCardHomeActivity home = Robolectric.buildActivity(WalletBankCardHomeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView cards = home.findViewById(R.id.lv_wallet_bank_card_list);
        // The card list is filled after a fetch, so the click waits until the adapter holds a row.
        await(() -> cards.getAdapter() != null && cards.getAdapter().getCount() > 0);
        cards.performItemClick(null, 0, 0);
        WalletBankCardDetailActivity detail = Robolectric.buildActivity(WalletBankCardDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The repayment row hands the game the repayment address instead of opening a page: the
        // route ends with FC1906, its message and a serviceDirectUrl carrying the card's
        // quickPayId.
        detail.findViewById(R.id.rl_credit_repayment).performClick();
        await(() -> result[0] != null);
        assertEquals("FC1906", result[0].code);
        assertEquals("触发信用卡还款", result[0].msg);
        assertEquals("https://repay.example/credit?quickPayId=qp1", result[0].otherParams.getString("serviceDirectUrl"));
    }
}
