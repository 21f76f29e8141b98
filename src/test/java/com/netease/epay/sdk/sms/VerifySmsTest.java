/*
 * Drives the "verifySms" controller against the local PayServer, which records every code it sends
 * by phone number, so a test can read the code and type it. setUp signs in an account whose safe
 * phone is 13800001111. smsPage waits for both the VerifySmsFragment and the recorded code,
 * because the code is sent when the page opens. enter types a code and presses confirm. Answers go
 * into an EpayTests.Result, and the tests cover a wrong code, a resent code, a voice code, a full
 * page that goes to the background, and an account with no safe phone.
 */
package com.netease.epay.sdk.sms;

import static com.netease.epay.sdk.EpayTests.await;
import static com.netease.epay.sdk.EpayTests.game;
import static com.netease.epay.sdk.EpayTests.next;
import static com.netease.epay.sdk.EpayTests.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.netease.epay.sdk.EpayTests;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.psw.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.epay.PayServer;

@RunWith(RobolectricTestRunner.class)
public class VerifySmsTest {
    private PayServer.Account account;
    private VerifySmsActivity page;
    private final EpayTests.Result result = new EpayTests.Result();

    @Before
    public void setUp() throws Exception {
        account = signIn();
        account.phone = "13800001111";
    }

    private View smsPage() throws InterruptedException {
        // Both conditions are needed: the fragment can exist before the send request has reached
        // the server.
        await(() -> page.getSupportFragmentManager().findFragmentByTag("VerifySmsFragment") != null
                && PayServer.state().sms.containsKey("13800001111"));
        return page.getSupportFragmentManager().findFragmentByTag("VerifySmsFragment").getView();
    }

    private static void enter(View page, String code) {
        ((EditText) page.findViewById(R.id.et_sms_code)).setText(code);
        page.findViewById(R.id.btn_sms_confirm).performClick();
    }

    @Test
    public void codeSentAWrongOneShowsTheServerMessageAResentOnePasses() throws Exception {
        ControllerRouter.route("verifySms", game(), new JSONObject(), result::set);
        page = next(VerifySmsActivity.class);
        View sms = smsPage();
        String first = PayServer.state().sms.get("13800001111");
        // Chooses a code that surely differs from the real one: if the real code is 000000 it
        // types 111111, and otherwise 000000.
        enter(sms, first.equals("000000") ? "111111" : "000000");
        await(() -> "验证码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(result.last);
        // Clearing the record means the code read after resending can only be the new one.
        PayServer.state().sms.clear();
        sms.findViewById(R.id.tv_sms_resend).performClick();
        // The resent toast text comes from the epaysdk_sms_resent string resource, compared
        // through page.getString.
        await(() -> page.getString(R.string.epaysdk_sms_resent).equals(ShadowToast.getTextOfLatestToast()));
        enter(sms, PayServer.state().sms.get("13800001111"));
        await(() -> result.last != null);
        assertEquals("000000", result.code());
        assertTrue(page.isFinishing());
    }

    @Test
    public void quickPayVoiceCodeOpensAtOnceAndPasses() throws Exception {
        // A quick-pay voice code with a masked mobile still has its code recorded under the
        // account's full phone number, so smsPage waits for the same key.
        ControllerRouter.route("verifySms", game(), new JSONObject().put("quickPayId", "q1").put("isVoice", true)
                .put("mobile", "138****1111"), result::set);
        page = next(VerifySmsActivity.class);
        enter(smsPage(), PayServer.state().sms.get("13800001111"));
        await(() -> result.last != null);
        assertEquals("000000", result.code());
    }

    @Test
    public void fullPageWhoseAccountAnswersAfterTheUserLeftShowsOnReturn() throws Exception {
        ControllerRouter.route("verifySms", game(), new JSONObject().put("isFullPage", true), result::set);
        // In full-page mode the intent is read from the application's shadow.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<VerifySmsActivity> controller = Robolectric.buildActivity(VerifySmsActivity.class, intent)
                .create().start().postCreate(null).resume().pause().saveInstanceState(new Bundle()).stop();
        page = controller.get();
        // The content fragment is still added while the page is stopped.
        await(() -> page.getSupportFragmentManager().findFragmentById(android.R.id.content) != null);
        // After the page is restarted and shown again, the code is sent and the flow completes as
        // usual.
        controller.restart().resume().visible();
        await(() -> PayServer.state().sms.containsKey("13800001111"));
        enter(page.getSupportFragmentManager().findFragmentById(android.R.id.content).getView(), PayServer.state().sms.get("13800001111"));
        await(() -> result.last != null);
        assertEquals("000000", result.code());
    }

    @Test
    public void withoutASafePhone() throws Exception {
        account.phone = null;
        ControllerRouter.route("verifySms", game(), new JSONObject(), result::set);
        page = next(VerifySmsActivity.class);
        await(() -> result.last != null);
        // With no safe phone, the plain route answers FC1203 and finishes its page.
        assertEquals("FC1203", result.code());
        assertTrue(page.isFinishing());

        result.last = null;
        // With isCbgCombinePay, NoSmsCbgActivity opens instead, and its cancel answers FC0000 and
        // finishes that page.
        ControllerRouter.route("verifySms", game(), new JSONObject().put("isCbgCombinePay", true), result::set);
        page = next(VerifySmsActivity.class);
        NoSmsCbgActivity noSms = next(NoSmsCbgActivity.class);
        noSms.findViewById(R.id.tv_cancel_card).performClick();
        assertEquals("FC0000", result.code());
        assertTrue(noSms.isFinishing());
    }
}
