/*
 * Exercises the "dw" deposit and withdraw route end to end against the stub pay server. Each test
 * signs in and seeds the account with cards, passwords, balance and the payAllowed flag. It sets
 * CoreData.biz to pick deposit or withdraw, then routes from a bare activity. The route first
 * opens a DWTransparentActivity loader, which either starts the DepositWithdrawActivity home,
 * shows a dialog over itself, or answers; home() waits for whichever comes first. Dialogs are then
 * found by fragment tag, and outcomes are read from the got slot and the account record.
 */
package com.netease.epay.sdk.depositwithdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.EpayTests;
import com.netease.epay.sdk.base.core.CoreData;
import com.netease.epay.sdk.base_card.CardRouteTest;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.depositwithdraw.ui.DWTransparentActivity;
import com.netease.epay.sdk.depositwithdraw.ui.DepositWithdrawActivity;
import com.netease.epay.sdk.depositwithdraw.ui.WithdrawSuccActivity;
import com.netease.epay.sdk.model.BizType;
import com.netease.epay.sdk.psw.SetPwdActivity;
import com.netease.epay.sdk.sms.VerifySmsActivity;
import com.netease.epay.sdk.wallet.R;
import com.netease.epay.sdk.wallet.model.CBGAccountDetail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import stubs.epay.PayServer;
import stubs.epay.VerifyEndpoints;

@RunWith(RobolectricTestRunner.class)
public class DepositWithdrawTest {
    /**
     * Holds the route's answer; it stays null while the route is still open, and the
     * forgotten-password test relies on that.
     */
    private final ControllerResult[] got = new ControllerResult[1];

    /**
     * Adds one debit card to the account and returns that same map, so a test can put further
     * fields such as needFullCardNo on it afterwards.
     */
    private static Map<String, Object> debitCard(PayServer.Account account) {
        Map<String, Object> card = new HashMap<>();
        card.put("quickPayId", "qp1");
        card.put("bankName", "招商银行");
        card.put("cardType", "DEBIT");
        card.put("cardNoTail", "1234");
        card.put("drawCashTime", "2小时内到账");
        account.cards.add(card);
        return card;
    }

    /** Routes dw and waits for the screen that the home request opens (null when it opens none). */
    private DepositWithdrawActivity home(BizType biz, JSONObject params) throws Exception {
        // CoreData.biz is static and is set before routing, because the tests use it to choose
        // deposit or withdraw.
        CoreData.biz = biz;
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ControllerRouter.route("dw", game, params, r -> got[0] = r);
        DWTransparentActivity loader = EpayTests.next(DWTransparentActivity.class);
        // The loader can settle in three ways: it finishes after starting the home, it gains a
        // second fragment (a dialog over its own), or the route answers without any page.
        EpayTests.await(() -> loader.isFinishing() || loader.getSupportFragmentManager().getFragments().size() > 1 || got[0] != null);
        // Idling runs pending main-thread work, so a start queued by the loader is recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(loader).getNextStartedActivity();
        // Null means the loader started no home page; otherwise the home is built from that intent
        // so it receives the route's extras.
        return next == null ? null : Robolectric.buildActivity(DepositWithdrawActivity.class, next).setup().get();
    }

    private static <T extends DialogFragment> T dialog(FragmentActivity page, String tag) {
        // Fragment transactions commit on the main looper, so it is idled before the lookup; the
        // tag doubles as the failure message when the dialog is missing.
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked")
        T f = (T) page.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f;
    }

    @Test
    public void depositWithShortPasswordIsUnpaidUntilLetThenMovesTheBalance() throws Exception {
        PayServer.Account account = EpayTests.signIn();
        debitCard(account);
        VerifyEndpoints.setShortPwd(account, "135790", "f1");
        DepositWithdrawActivity page = home(BizType.BIZ_DEPOSIT, new JSONObject());
        assertEquals("招商银行", ((TextView) page.findViewById(R.id.tv_bank_name)).getText().toString());

        ((EditText) page.findViewById(R.id.et_money)).setText("100.456");
        // The amount is cut to two decimals, not rounded: 100.456 becomes 100.45, not 100.46.
        assertEquals("100.45", ((EditText) page.findViewById(R.id.et_money)).getText().toString());
        page.findViewById(R.id.btn_deposit_withdraw_next).performClick();
        // The short-password dialog submits once its text is set; no button is pressed after
        // setText here or below.
        EditText pwd = dialog(page, "fragment_pay_shorty").getView().findViewById(R.id.et_payshorty_pwd);
        pwd.setText("135790");
        EpayTests.await(() -> "支付未成功".equals(ShadowToast.getTextOfLatestToast()));
        // A failed payment clears the field so the same password can be typed again, and the
        // balance stays at zero.
        assertEquals("", pwd.getText().toString());
        assertEquals(0, account.balanceCents);

        // The stub server now lets payments through, so typing the same password again completes
        // the deposit.
        PayServer.state().payAllowed = true;
        pwd.setText("135790");
        EpayTests.await(() -> got[0] != null);
        assertEquals("000000", got[0].code);
        // 100.45 in cents is 10045.
        assertEquals(10045, account.balanceCents);
        assertTrue(page.isFinishing());
    }

    @Test
    public void withdrawAllWithFullCardNumberAndPayPasswordShowsTheFees() throws Exception {
        PayServer.Account account = EpayTests.signIn();
        // With needFullCardNo set, the flow asks for the whole card number (the fragment_fillcard
        // dialog below) before the pay password.
        debitCard(account).put("needFullCardNo", true);
        account.realName = "张三";
        account.payPwd = "pay-pwd-1";
        account.balanceCents = 50000;
        PayServer.state().payAllowed = true;
        CBGAccountDetail.CBGBalanceInfo cbg = new CBGAccountDetail.CBGBalanceInfo();
        cbg.withdrawAmount = "500.00";
        cbg.inspectAmount = "20.00";
        cbg.walletNote = "审核中的金额暂不可提现";
        // The balance info passed in the route arguments supplies 500.00 as withdrawable and 20.00
        // as under review; the latter shows in the tip popup.
        DepositWithdrawActivity page = home(BizType.BIZ_WITHDRAW, ControllerJsonBuilder.getDepositWithdrawJson(true, cbg));
        page.findViewById(R.id.iv_bottom_tip).performClick();
        TextView explain = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(explain.getText().toString().contains("审核中：¥20.00"));

        // Withdraw-all fills in 500.00, which here is both the withdrawable amount passed in and
        // the 50000-cent balance.
        page.findViewById(R.id.tvWithdrawAll).performClick();
        assertEquals("500.00", ((EditText) page.findViewById(R.id.et_money)).getText().toString());
        page.findViewById(R.id.btn_deposit_withdraw_next).performClick();
        View fill = dialog(page, "fragment_fillcard").getView();
        // The prompt names the seeded card's bank and its tail 1234, and the full number typed
        // next ends in that same tail.
        assertEquals("请输入招商银行储蓄卡(尾号1234)卡号", ((TextView) fill.findViewById(R.id.tv_fill_info)).getText().toString());
        ((EditText) fill.findViewById(R.id.et_input_card)).setText("6225880112341234");
        fill.findViewById(R.id.btn_fill_next).performClick();
        View pwd = dialog(page, "fragment_pay_pwd").getView();
        ((EditText) pwd.findViewById(R.id.et_paypwd_input_pwd)).setText("pay-pwd-1");
        pwd.findViewById(R.id.btn_done).performClick();
        // The success page is started from the home once the pay password is accepted; peek waits
        // for that start without consuming it.
        EpayTests.await(() -> shadowOf(page).peekNextStartedActivity() != null);

        WithdrawSuccActivity done = Robolectric.buildActivity(WithdrawSuccActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals("0.50元", ((TextView) done.findViewById(R.id.tvFeeAmount)).getText().toString());
        // Fee and net add back to the amount withdrawn (0.50 + 499.50 = 500.00), while the whole
        // 50000 cents leave the balance.
        assertEquals("499.50元", ((TextView) done.findViewById(R.id.tvActualAmount)).getText().toString());
        assertEquals(0, account.balanceCents);
        done.findViewById(R.id.btn_withdraw_done).performClick();
        // The route is answered only when the success page's done button is pressed, and the
        // answer's obj carries the withdrawal id.
        assertEquals("000000", got[0].code);
        assertTrue(((JSONObject) got[0].obj).getString("withdrawId").startsWith("W"));
    }

    @Test
    public void noDebitCardAsksToAddOneAndCancelEndsWithTheCode() throws Exception {
        EpayTests.signIn();
        CoreData.biz = BizType.BIZ_DEPOSIT;
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ControllerRouter.route("dw", game, new JSONObject(), r -> got[0] = r);
        DWTransparentActivity loader = EpayTests.next(DWTransparentActivity.class);
        // With no card seeded, the loader shows its two-button dialog instead of starting the
        // home, so the wait is on the loader itself.
        EpayTests.await(() -> loader.getSupportFragmentManager().findFragmentByTag("TwoButtonMessageFragment") != null);
        DialogFragment ask = dialog(loader, "TwoButtonMessageFragment");
        ask.getDialog().findViewById(com.netease.epay.sdk.base0.R.id.btn_left).performClick();
        // The left button ends the route with 080003 and closes the loader.
        assertEquals("080003", got[0].code);
        assertTrue(loader.isFinishing());
    }

    @Test
    public void forgottenPasswordResetsItAndReloadsTheHome() throws Exception {
        PayServer.Account account = EpayTests.signIn();
        debitCard(account);
        account.phone = "13800001111";
        VerifyEndpoints.setShortPwd(account, "135790", "f1");
        DepositWithdrawActivity page = home(BizType.BIZ_DEPOSIT, new JSONObject());
        ((EditText) page.findViewById(R.id.et_money)).setText("10");
        page.findViewById(R.id.btn_deposit_withdraw_next).performClick();
        dialog(page, "fragment_pay_shorty").getView().findViewById(R.id.tvForgetPwd).performClick();
        VerifySmsActivity sms = EpayTests.next(VerifySmsActivity.class);
        // The code is sent asynchronously, so the test waits until the stub server has recorded
        // one for the account's phone.
        EpayTests.await(() -> PayServer.state().sms.containsKey(account.phone));
        View code = sms.getSupportFragmentManager().findFragmentByTag("VerifySmsFragment").getView();
        ((EditText) code.findViewById(R.id.et_sms_code)).setText(PayServer.state().sms.get(account.phone));
        code.findViewById(R.id.btn_sms_confirm).performClick();
        SetPwdActivity setPwd = EpayTests.next(SetPwdActivity.class);
        // The same new password is entered twice, each time followed by the next button.
        for (int i = 0; i < 2; i++) {
            ((EditText) setPwd.findViewById(R.id.et_pwd)).setText("246802");
            setPwd.findViewById(R.id.btn_pwd_next).performClick();
        }
        // Setting the password closes the home page and starts a new loader, which opens a fresh
        // home showing the same card.
        EpayTests.await(page::isFinishing);
        assertTrue(VerifyEndpoints.shortPwdMatches(account, "246802"));
        DWTransparentActivity loader = EpayTests.next(DWTransparentActivity.class);
        EpayTests.await(loader::isFinishing);
        DepositWithdrawActivity again = EpayTests.next(DepositWithdrawActivity.class);
        assertEquals("招商银行", ((TextView) again.findViewById(R.id.tv_bank_name)).getText().toString());
        // The reload keeps the same route open, so no answer has been delivered.
        assertNull(got[0]);
    }

    @Test
    public void noDebitCardAddsOneUnderTheUpgradeBizThenEndsWithTheCode() throws Exception {
        EpayTests.signIn();
        CoreData.biz = BizType.BIZ_DEPOSIT;
        ControllerRouter.route("dw", EpayTests.game(), new JSONObject(), r -> got[0] = r);
        DWTransparentActivity loader = EpayTests.next(DWTransparentActivity.class);
        EpayTests.await(() -> loader.getSupportFragmentManager().findFragmentByTag("TwoButtonMessageFragment") != null);
        DialogFragment ask = dialog(loader, "TwoButtonMessageFragment");
        // The right button leads to adding a card, and CoreData.biz is switched for the duration
        // of that flow.
        ask.getDialog().findViewById(com.netease.epay.sdk.base0.R.id.btn_right).performClick();
        assertEquals(BizType.BIZ_UPGRADE_IDENTITY, CoreData.biz);
        // The add-card page is started from the loader, so the shared helper reads the loader's
        // next started intent.
        CardRouteTest.addCard(loader, "6222021234567890", "13800138000");
        EpayTests.await(() -> got[0] != null);
        assertEquals("080003", got[0].code);
        // Once the card is bound, the route answers 080003 and CoreData.biz is back to the deposit
        // biz it began with.
        assertEquals(BizType.BIZ_DEPOSIT, CoreData.biz);
    }
}
