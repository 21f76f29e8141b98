/*
 * Covers the password routes verifyPwd, modifyPwd, resetPwd and close_risk against the stub
 * server. Each test signs in an account whose short password is 123456 and routes from
 * EpayTests.game(). It then drives the pages that follow and reads the final code from result.
 * Server-side effects, such as the stored password or the risk switch, are checked on the account.
 */
package com.netease.epay.sdk.psw;

import static com.netease.epay.sdk.EpayTests.await;
import static com.netease.epay.sdk.EpayTests.game;
import static com.netease.epay.sdk.EpayTests.next;
import static com.netease.epay.sdk.EpayTests.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.netease.epay.sdk.EpayTests;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.sms.VerifySmsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.epay.PayServer;
import stubs.epay.VerifyEndpoints;

@RunWith(RobolectricTestRunner.class)
public class PwdRoutesTest {
    private PayServer.Account account;
    /**
     * Collects the route callback. last stays null until a result arrives, and a test resets it to
     * wait for a second result.
     */
    private final EpayTests.Result result = new EpayTests.Result();

    @Before
    public void setUp() throws Exception {
        account = signIn();
        // Every test starts from this known password; f1 is passed to setShortPwd as given.
        VerifyEndpoints.setShortPwd(account, "123456", "f1");
    }

    /**
     * No button is pressed after setText, and the page acts on the typed password by itself.
     */
    private static void type(Activity page, String pwd) {
        ((EditText) page.findViewById(R.id.et_verify_pwd)).setText(pwd);
    }

    @Test
    public void verifyPwdRefusesAWrongPasswordThenPasses() throws Exception {
        ControllerRouter.route("verifyPwd", game(), ControllerJsonBuilder.getVerifyPwdJson(1, 3, "u1"), result::set);
        VerifyPwdActivity page = next(VerifyPwdActivity.class);
        type(page, "654321");
        // A wrong password shows this toast, keeps the flow open with no result, and clears the
        // field for another try.
        await(() -> "支付密码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(result.last);
        assertEquals("", ((EditText) page.findViewById(R.id.et_verify_pwd)).getText().toString());
        type(page, "123456");
        await(() -> result.last != null);
        assertEquals("000000", result.code());
        assertTrue(page.isFinishing());
    }

    @Test
    public void verifyPwdBackGivesUserAbort() throws Exception {
        ControllerRouter.route("verifyPwd", game(), ControllerJsonBuilder.getVerifyPwdJson(1, 3, null), result::set);
        // Back ends the flow with FC0000 and removes the verifyPwd controller.
        next(VerifyPwdActivity.class).onBackPressed();
        assertEquals("FC0000", result.code());
        assertNull(ControllerRouter.getController("verifyPwd"));
    }

    private static void setNew(String pwd) throws InterruptedException {
        SetPwdActivity page = next(SetPwdActivity.class);
        // The new password is entered twice, once to set it and once to confirm it.
        for (int i = 0; i < 2; i++) {
            ((EditText) page.findViewById(R.id.et_pwd)).setText(pwd);
            page.findViewById(R.id.btn_pwd_next).performClick();
        }
    }

    @Test
    public void modifyPwdTakesTheOldThenStoresTheNew() throws Exception {
        ControllerRouter.route("modifyPwd", game(), null, result::set);
        type(next(VerifyPwdActivity.class), "123456");
        setNew("222222");
        await(() -> result.last != null);
        assertEquals("000000", result.code());
        assertTrue(VerifyEndpoints.shortPwdMatches(account, "222222"));
    }

    @Test
    public void resetPwdWithoutAPasswordSetsOneAndAChangeNeedsAVerification() throws Exception {
        // With shortPwdHash cleared the account has no password, so resetPwd opens the
        // set-password page straight away.
        account.shortPwdHash = null;
        ControllerRouter.route("resetPwd", game(), ControllerJsonBuilder.getResetPwdJson(false, 2), result::set);
        setNew("333333");
        await(() -> result.last != null);
        assertEquals("000000", result.code());
        // Routed again, now that a password exists. last is reset so the await sees this run's
        // result: the second set is refused with 060010 and the stored password stays 333333.
        ControllerRouter.route("resetPwd", game(), ControllerJsonBuilder.getResetPwdJson(false, 2), result::set);
        result.last = null;
        setNew("444444");
        await(() -> result.last != null);
        assertEquals("060010", result.code());
        assertTrue(VerifyEndpoints.shortPwdMatches(account, "333333"));
    }

    @Test
    public void resetPwdOfAForgottenPasswordChecksAnSmsCodeFirst() throws Exception {
        account.phone = "13800001111";
        // For this reset type the route first sends an SMS to the account's phone, and
        // SetPwdActivity follows once the code is confirmed on VerifySmsFragment.
        ControllerRouter.route("resetPwd", game(), ControllerJsonBuilder.getResetPwdJson(false, 1), result::set);
        VerifySmsActivity smsPage = next(VerifySmsActivity.class);
        await(() -> PayServer.state().sms.containsKey(account.phone));
        View sms = smsPage.getSupportFragmentManager().findFragmentByTag("VerifySmsFragment").getView();
        ((EditText) sms.findViewById(R.id.et_sms_code)).setText(PayServer.state().sms.get(account.phone));
        sms.findViewById(R.id.btn_sms_confirm).performClick();
        setNew("555555");
        await(() -> result.last != null);
        assertEquals("000000", result.code());
        assertTrue(VerifyEndpoints.shortPwdMatches(account, "555555"));
    }

    @Test
    public void closeRiskSetsTheSwitchAfterThePassword() throws Exception {
        // close_risk asks for the password first, then stores riskSwitch 1 on the account.
        ControllerRouter.route("close_risk", game(), ControllerJsonBuilder.getCloseRiskJson(1), result::set);
        type(next(VerifyPwdActivity.class), "123456");
        await(() -> result.last != null);
        assertEquals("000000", result.code());
        assertEquals(1, account.extra.get("riskSwitch"));
    }
}
