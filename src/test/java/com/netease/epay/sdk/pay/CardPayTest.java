/*
 * Exercises the card-pay route end to end against in-process PayServer stubs. The pay helper signs
 * in an account, lets the test adjust it, routes "pay" and returns the CardPayActivity; other
 * helpers then fill the add-card forms, open server config or reach dialogs. Server replies arrive
 * asynchronously, so each step waits with EpayTests.await for a visible effect, such as a loaded
 * value, a fragment or a recorded SMS, before it acts. The flow's final ControllerResult lands in
 * got, and the account and PayServer state are checked afterwards to prove what the server stored.
 */
package com.netease.epay.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.EpayTests;
import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.error.ErrorConstant;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.qconfig.ConfigQuery;
import com.netease.epay.sdk.base_card.ui.AddCardDialogActivity;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.face.ui.FaceBeginWebankActivity;
import com.netease.epay.sdk.face.ui.FaceTransparentActivity;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.pay.ui.PayingActivity;
import com.netease.epay.sdk.pay.ui.WebPayFullFragment;
import com.netease.epay.sdk.pay.ui.card.CardPayActivity;
import com.netease.epay.sdk.pay.ui.card.PayAddCard1Fragment;
import com.netease.epay.sdk.pay.ui.card.PayAddCard3Fragment;
import com.netease.epay.sdk.psw.SetPwdActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import stubs.epay.PayEndpoints;
import stubs.epay.PayServer;
import stubs.epay.VerifyEndpoints;

@RunWith(RobolectricTestRunner.class)
public class CardPayTest {
    /**
     * Holds the result handed to route's callback. A test that pays twice resets it to null in
     * between.
     */
    private final ControllerResult[] got = new ControllerResult[1];
    /**
     * The account signed in by the latest pay call, read later to check cards and password state.
     */
    private PayServer.Account account;

    /** Routes pay for the amount, the account as setup leaves it. */
    private CardPayActivity pay(String amount, Consumer<PayServer.Account> setup) throws Exception {
        account = EpayTests.signIn();
        setup.accept(account);
        // Cleared before routing so addCard waits for the value this flow loads, rather than one
        // left from an earlier run.
        BaseData.queryIdentityInfo = null;
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The orderId is built from the amount, for example 88.00 gives o-88.00, so two payments
        // with different amounts in one test carry different orders.
        ControllerRouter.route("pay", game, new JSONObject().put("orderId", "o-" + amount).put("amount", amount), r -> got[0] = r);
        return EpayTests.next(CardPayActivity.class);
    }

    /** Card number, then the bank's phone and its SMS code. */
    private void addCard(CardPayActivity page) {
        addCard(page, "6222021234567890");
    }

    private void addCard(CardPayActivity page, String cardNo) {
        // The card-number form is filled only after the identity info has loaded; typing earlier
        // would race that query.
        EpayTests.await(() -> BaseData.queryIdentityInfo != null);
        ((EditText) page.findViewById(com.netease.epay.sdk.base_card.R.id.et_card_no)).setText(cardNo);
        page.findViewById(com.netease.epay.sdk.base_card.R.id.btn_next).performClick();
        // btn_next leads to PayAddCard3Fragment, which holds the phone and SMS fields. The looper
        // is idled so those views exist before findViewById.
        EpayTests.await(() -> page.getCurrentFragment() instanceof PayAddCard3Fragment);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) page.findViewById(com.netease.epay.sdk.base_card.R.id.et_phone)).setText("13800138000");
        page.findViewById(com.netease.epay.sdk.base_card.R.id.btn_send_sms).performClick();
        // The stub server records each code it sends by phone number, so the test types back the
        // code that was actually issued.
        EpayTests.await(() -> PayServer.state().sms.get("13800138000") != null);
        ((EditText) page.findViewById(com.netease.epay.sdk.base_card.R.id.et_input_sms)).setText(PayServer.state().sms.get("13800138000"));
        page.findViewById(com.netease.epay.sdk.base_card.R.id.btn_done).performClick();
    }

    /** The server's config opens one-key add-card pay, and the SDK syncs it. */
    private static void oneKeyAddCardPayOpen(Activity page) {
        // Builds {oneKeyAddCardPay: {open: true}} and stores it under epaysdk_pay_card_config in
        // the stub's config.
        Map<String, Object> open = new HashMap<>();
        open.put("open", true);
        Map<String, Object> config = new HashMap<>();
        config.put("oneKeyAddCardPay", open);
        PayServer.state().config.put("epaysdk_pay_card_config", config);
        boolean[] synced = new boolean[1];
        // The flag only reaches the SDK through ConfigQuery.sync, so the test waits for the
        // callback before adding a card. The one-element array lets the lambda report that sync is
        // done.
        ConfigQuery.getInstance().sync(page, new JsonBuilder().build(), data -> synced[0] = true);
        EpayTests.await(() -> synced[0]);
    }

    private static DialogFragment dialog(FragmentActivity page, String tag) {
        // The dialog is added after a server reply, so the test waits for the tag, then idles the
        // looper so the dialog's window is built.
        EpayTests.await(() -> page.getSupportFragmentManager().findFragmentByTag(tag) != null);
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) page.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void newCardSetsTheShortPasswordAskedForThenPaysUnpaid() throws Exception {
        CardPayActivity page = pay("88.00", a -> { });
        addCard(page);
        SetPwdActivity setPwd = EpayTests.next(SetPwdActivity.class);
        // The password page takes the password twice, once to enter it and once to confirm it,
        // each submitted with btn_pwd_next.
        for (int i = 0; i < 2; i++) {
            ((EditText) setPwd.findViewById(com.netease.epay.sdk.psw.R.id.et_pwd)).setText("246810");
            setPwd.findViewById(com.netease.epay.sdk.psw.R.id.btn_pwd_next).performClick();
        }
        // The card page finishes once the password is set and PayingActivity takes over.
        EpayTests.await(page::isFinishing);
        assertTrue(VerifyEndpoints.shortPwdMatches(account, "246810"));
        EpayTests.next(PayingActivity.class);
        EpayTests.await(() -> got[0] != null);
        // This account never had payAllowed set, and this flow ends with code 070001.
        assertEquals("070001", got[0].code);
        assertEquals(1, account.cards.size());
    }

    @Test
    public void theNextPaymentTakesACardOfAnotherBank() throws Exception {
        // setShortPwd gives the account a password in advance, so the set-password page is not
        // part of this flow.
        CardPayActivity page = pay("88.00", a -> VerifyEndpoints.setShortPwd(a, "246810", "f"));
        addCard(page, "6217001234567890");
        EpayTests.await(page::isFinishing);
        EpayTests.next(PayingActivity.class);
        EpayTests.await(() -> got[0] != null);
        // Cleared so the second await waits for the second payment's result, not the first one's.
        got[0] = null;

        page = pay("66.00", a -> VerifyEndpoints.setShortPwd(a, "246810", "f"));
        addCard(page, "6228481234567890");
        EpayTests.await(page::isFinishing);
        EpayTests.next(PayingActivity.class);
        EpayTests.await(() -> got[0] != null);
        assertEquals("070001", got[0].code);
        assertEquals("ABC", account.cards.get(0).get("bankId"));
    }

    @Test
    public void oneKeyPayWithALetPaymentEndsPaid() throws Exception {
        CardPayActivity page = pay("88.00", a -> VerifyEndpoints.setShortPwd(a, "246810", "f"));
        // payAllowed makes the stub server accept the payment, so the flow here ends with 000000.
        PayServer.state().payAllowed = true;
        oneKeyAddCardPayOpen(page);
        addCard(page);
        EpayTests.await(page::isFinishing);
        EpayTests.next(PayingActivity.class);
        EpayTests.await(() -> got[0] != null);
        assertEquals("000000", got[0].code);
    }

    /**
     * Pays 6000.00 with one-key add-card open. The tests that follow rely on this amount bringing
     * up the promotergNotice dialog.
     */
    private CardPayActivity overTheLimit() throws Exception {
        CardPayActivity page = pay("6000.00", a -> VerifyEndpoints.setShortPwd(a, "246810", "f"));
        PayServer.state().payAllowed = true;
        oneKeyAddCardPayOpen(page);
        addCard(page);
        return page;
    }

    @Test
    public void overTheLimitOffersFaceVerifyRightRoutesFaceLeftEndsWithTheCode() throws Exception {
        CardPayActivity page = overTheLimit();
        // btn_right on the notice routes the face controller instead of ending the payment, so got
        // is still null.
        dialog(page, "promotergNotice").getDialog().findViewById(com.netease.epay.sdk.base0.R.id.btn_right).performClick();
        assertTrue(ControllerRouter.getController("face") instanceof com.netease.epay.sdk.face.controller.FaceController);
        assertEquals(null, got[0]);
        ControllerRouter.getController("face").deal(new BaseEvent(ErrorConstant.CUSTOM_CODE.USER_ABORT, null));

        page = overTheLimit();
        // btn_left ends the payment with -7402 and finishes the card page.
        dialog(page, "promotergNotice").getDialog().findViewById(com.netease.epay.sdk.base0.R.id.btn_left).performClick();
        assertEquals("-7402", got[0].code);
        assertTrue(page.isFinishing());
    }

    @Test
    public void overTheLimitPaysAfterAPassedFaceCheck() throws Exception {
        CardPayActivity page = overTheLimit();
        // The face check uses the account's real name and identity number, so they are set on the
        // server account first.
        account.realName = "张三";
        account.identityNo = "11010119900307711X";
        // Camera permission is granted before the face pages open, and an animator scale of zero
        // makes view animations end at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        dialog(page, "promotergNotice").getDialog().findViewById(com.netease.epay.sdk.base0.R.id.btn_right).performClick();
        // FaceTransparentActivity opens first and leads to FaceBeginWebankActivity, whose btnNext
        // starts the check; payment then proceeds to PayingActivity.
        EpayTests.next(FaceTransparentActivity.class);
        EpayTests.next(FaceBeginWebankActivity.class).findViewById(com.netease.epay.sdk.face.R.id.btnNext).performClick();
        EpayTests.next(PayingActivity.class);
        EpayTests.await(() -> got[0] != null);
        assertEquals("000000", got[0].code);
    }

    @Test
    public void aRedirectCodeOfTheServerSendsTheUserBackToSignTheCard() throws Exception {
        CardPayActivity page = pay("88.00", a -> { });
        EpayTests.await(() -> BaseData.queryIdentityInfo != null);
        ((EditText) page.findViewById(com.netease.epay.sdk.base_card.R.id.et_card_no)).setText("6222021234567890");
        page.findViewById(com.netease.epay.sdk.base_card.R.id.btn_next).performClick();
        EpayTests.await(() -> page.getCurrentFragment() instanceof PayAddCard3Fragment);
        // A bare NetCallback is used only for its onRefused handling of server refusal codes, with
        // the card page passed as the activity.
        NetCallback<Object> answer = new NetCallback<Object>() {
            @Override
            public void success(FragmentActivity activity, Object data) {
            }
        };
        // 060004, an SMS-code error, leaves the user on PayAddCard3Fragment.
        answer.onRefused(page, new NewBaseResponse("060004", "短信验证码错误"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.getCurrentFragment() instanceof PayAddCard3Fragment);
        // 016073 instead switches to PayAddCard1Fragment and shows the server's message as a
        // toast.
        answer.onRefused(page, new NewBaseResponse("016073", "请重新验证银行预留手机号"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PayAddCard1Fragment.class, page.getCurrentFragment().getClass());
        assertEquals("请重新验证银行预留手机号", ShadowToast.getTextOfLatestToast());
    }

    /** Back on the card page, once the retention text is in: the retention dialog. */
    private static DialogFragment retentionDialog(CardPayActivity page) throws Exception {
        // retentionInfos is private and filled after the page opens. Reflection lets the test wait
        // until it is non-null before pressing back.
        java.lang.reflect.Field retention = CardPayActivity.class.getDeclaredField("retentionInfos");
        retention.setAccessible(true);
        EpayTests.await(() -> {
            try {
                return retention.get(page) != null;
            } catch (IllegalAccessException e) {
                // Field.get throws a checked exception, which the await lambda cannot throw, so it
                // is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });
        page.back(null);
        // The retention dialog is hosted by its own AddCardDialogActivity, and it is that
        // activity's first fragment.
        AddCardDialogActivity retain = EpayTests.next(AddCardDialogActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) retain.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void leavingTheCardPageOffersTheRetentionDialogWhoseExitEndsThePayment() throws Exception {
        CardPayActivity page = pay("88.00", a -> { });
        // btn_exit ends the payment with FC0000 and finishes the card page.
        retentionDialog(page).getDialog().findViewById(com.netease.epay.sdk.base_card.R.id.btn_exit).performClick();
        assertEquals("FC0000", got[0].code);
        assertTrue(page.isFinishing());
    }

    @Test
    public void oneKeyAddCardFromTheRetentionDialogBindsAtTheBankPageThenPays() throws Exception {
        CardPayActivity page = pay("88.00", a -> VerifyEndpoints.setShortPwd(a, "246810", "f"));
        PayServer.state().payAllowed = true;
        // btn_one_key brings up a bank list on the card page. The test clicks the third row (index
        // 2) once the adapter is set.
        retentionDialog(page).getDialog().findViewById(com.netease.epay.sdk.base_card.R.id.btn_one_key).performClick();
        ListView banks = page.findViewById(com.netease.epay.sdk.base_card.R.id.lv_banks);
        EpayTests.await(() -> banks.getAdapter() != null);
        banks.getAdapter().getView(2, null, banks).performClick();
        EpayTests.await(() -> page.getCurrentFragment() instanceof WebPayFullFragment);
        WebView web = page.getCurrentFragment().getView().findViewById(R.id.web_pay_webview);
        // The bank page is a WebView whose loaded URL carries the quickPayId that the result
        // message must echo back.
        String quickPayId = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("quickPayId");
        Object bridge = shadowOf(web).getJavascriptInterface(WebPayFullFragment.JS_NAME);
        Method send = bridge.getClass().getMethod("send", String.class, String.class);
        send.setAccessible(true);
        // Sends oneKeyAddCardResult through the page's JavaScript bridge, as the bank page's
        // script would. The card is bound and payment continues.
        send.invoke(bridge, "oneKeyAddCardResult", "{\"quickPayId\":\"" + quickPayId + "\"}");
        EpayTests.await(page::isFinishing);
        EpayTests.next(PayingActivity.class);
        EpayTests.await(() -> got[0] != null);
        assertEquals("000000", got[0].code);
        assertEquals("ABC", account.cards.get(0).get("bankId"));
    }

    @Test
    public void cardOfTheSameIdentityIsAddedAfterAuthorizationAndSmsThenPays() throws Exception {
        CardPayActivity page = pay("88.00", a -> {
            a.realName = "张三";
            a.identityNo = "11010119900307711X";
            VerifyEndpoints.setShortPwd(a, "246810", "f");
        });
        PayServer.state().payAllowed = true;
        // A card held under the same identity, with needSms true, so confirming it needs an SMS
        // code sent to its phone.
        Map<String, Object> held = new HashMap<>();
        held.put("bankNo", "bn1");
        held.put("bankId", "ABC");
        held.put("bankName", "农业银行");
        held.put("cardType", "DEBIT");
        held.put("cardNoTail", "8899");
        held.put("phone", "13700137000");
        held.put("needSms", true);
        List<Map<String, Object>> cards = new ArrayList<>();
        cards.add(held);
        PayEndpoints.SAME_IDENTITY_CARDS.put(account.identityNo, cards);
        // syncOwnedCardsAuth appears first, and its btn_next leads to syncOwnedCardsConfirm.
        DialogFragment auth = dialog(page, "syncOwnedCardsAuth");
        auth.getDialog().findViewById(com.netease.epay.sdk.base_card.R.id.btn_next).performClick();
        DialogFragment confirm = dialog(page, "syncOwnedCardsConfirm");
        EpayTests.await(() -> PayServer.state().sms.get("13700137000") != null);
        ((EditText) confirm.getDialog().findViewById(com.netease.epay.sdk.base_card.R.id.et_input_sms_new)).setText(PayServer.state().sms.get("13700137000"));
        // The confirm button must be enabled once the SMS code has been typed.
        assertTrue(confirm.getDialog().findViewById(com.netease.epay.sdk.base_card.R.id.btn_next).isEnabled());
        confirm.getDialog().findViewById(com.netease.epay.sdk.base_card.R.id.btn_next).performClick();
        EpayTests.await(page::isFinishing);
        // The stored card is the held one, as its cardNoTail 8899 shows.
        assertEquals("8899", account.cards.get(0).get("cardNoTail"));
        EpayTests.next(PayingActivity.class);
        EpayTests.await(() -> got[0] != null);
        assertEquals("000000", got[0].code);
    }
}
