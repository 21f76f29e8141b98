/*
 * Drives the "card" route through its add-card pages under Robolectric and checks two things: the
 * answer handed to the route's callback, and the stub pay server's account record. Each test signs
 * in a fresh account and routes from a bare FragmentActivity. It then builds the AddCardActivity
 * from the intent the route started on that caller. The static addCard helper is shared with other
 * suites, so its caller must be the activity the route has just started the add-card page from.
 */
package com.netease.epay.sdk.base_card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.netease.epay.sdk.EpayTests.await;
import static com.netease.epay.sdk.EpayTests.signIn;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base_card.ui.AddCard1Fragment;
import com.netease.epay.sdk.base_card.ui.AddCardActivity;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.epay.PayServer;

@RunWith(RobolectricTestRunner.class)
public class CardRouteTest {
    private PayServer.Account account;
    /**
     * A one-slot array, because the route callback is a lambda and can only write into an
     * effectively final holder; null means no answer has arrived yet.
     */
    private final ControllerResult[] result = new ControllerResult[1];

    /** Adds a card through the page that a started "card" route opens over the caller. */
    public static void addCard(Activity caller, String cardNo, String phone) {
        // Reads the caller's next started intent, so the route must have started the add-card page
        // from this caller with nothing started since. Building the page with that intent gives it
        // the route's arguments.
        AddCardActivity page = Robolectric.buildActivity(AddCardActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        ((EditText) page.findViewById(R.id.et_card_no)).setText(cardNo);
        page.findViewById(R.id.btn_next).performClick();
        // The next button moves to the second step asynchronously, and the phone and code fields
        // are only used once AddCard1Fragment is current.
        await(() -> page.getCurrentFragment() instanceof AddCard1Fragment);
        ((EditText) page.findViewById(R.id.et_phone)).setText(phone);
        page.findViewById(R.id.btn_send_sms).performClick();
        // the page's answer, not only the server's record, so that no answer is left in flight
        await(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) page.findViewById(R.id.et_input_sms)).setText(PayServer.state().sms.get(phone));
        page.findViewById(R.id.btn_done).performClick();
    }

    @Before
    public void setUp() throws Exception {
        account = signIn();
    }

    @Test
    public void cardRouteBindsTheCardAndAnswersItsQuickPayIdAndPhone() {
        Activity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The answer comes back through the callback, not as a return value, and only after the
        // page flow ends; hence the await below.
        ControllerRouter.route("card", caller, ControllerJsonBuilder.getCardJson(false, 3, null), r -> result[0] = r);
        addCard(caller, "6222021234567890", "13800138000");
        await(() -> result[0] != null);

        assertTrue(result[0].isSuccess);
        assertEquals(1, account.cards.size());
        assertEquals(account.cards.get(0).get("quickPayId"), result[0].otherParams.optString("quickPayId"));
        // Only the first three and last four digits survive the mask, so 13800138000 becomes
        // 138****8000.
        assertEquals("138****8000", result[0].otherParams.optString("mobilePhone"));
        assertEquals("13800138000", account.phone);
        // The answer carries the page it came from, and that page is expected to be finishing.
        assertTrue(result[0].activity.isFinishing());
    }

    @Test
    public void debitOnlyRefusesACreditCardAndAWrongCodeBindsNothingAndBackAborts() {
        Activity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ControllerRouter.route("card", caller, ControllerJsonBuilder.getCardJson(true, 9, null), r -> result[0] = r);
        AddCardActivity page = Robolectric.buildActivity(AddCardActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        ((EditText) page.findViewById(R.id.et_card_no)).setText("6259651234567890");
        page.findViewById(R.id.btn_next).performClick();
        // Both card numbers are checked on the first step: the first is refused with a toast, then
        // the same field is refilled, so one page serves both checks.
        await(() -> "仅支持储蓄卡".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) page.findViewById(R.id.et_card_no)).setText("6217001234567890");
        page.findViewById(R.id.btn_next).performClick();
        await(() -> page.getCurrentFragment() instanceof AddCard1Fragment);
        ((EditText) page.findViewById(R.id.et_phone)).setText("13800138000");
        ((EditText) page.findViewById(R.id.et_input_sms)).setText("000000");
        page.findViewById(R.id.btn_done).performClick();
        await(() -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, account.cards.size());

        // Two backs are needed before the route answers; idling the main looper between them runs
        // the work the first one queued.
        page.back(null);
        shadowOf(Looper.getMainLooper()).idle();
        page.back(null);
        assertEquals("FC0000", result[0].code);
        // After the abort the router holds no controller for "card", so a later route starts
        // afresh.
        assertNull(ControllerRouter.getController("card"));
    }
}
