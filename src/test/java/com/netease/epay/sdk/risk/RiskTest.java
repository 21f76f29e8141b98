/*
 * Drives the "risk" controller, which asks the user to pass a challenge and answers the game with
 * the outcome. setUp signs in and gives the account the short password 123456, which the
 * fingerprint test falls back to. shown polls the current RiskActivity's fragment manager for a
 * tag and returns that fragment's view, because each challenge screen is a fragment added after
 * the activity starts. Answers go into an EpayTests.Result, whose last field stays null until the
 * controller answers.
 */
package com.netease.epay.sdk.risk;

import static com.netease.epay.sdk.EpayTests.await;
import static com.netease.epay.sdk.EpayTests.game;
import static com.netease.epay.sdk.EpayTests.next;
import static com.netease.epay.sdk.EpayTests.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.EditText;

import com.netease.epay.sdk.EpayTests;
import com.netease.epay.sdk.base.ui.WebViewActivity;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.risk.ui.RiskActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import stubs.epay.PayServer;
import stubs.epay.VerifyEndpoints;

@RunWith(RobolectricTestRunner.class)
public class RiskTest {
    private PayServer.Account account;
    private RiskActivity page;
    private final EpayTests.Result result = new EpayTests.Result();

    @Before
    public void setUp() throws Exception {
        account = signIn();
        VerifyEndpoints.setShortPwd(account, "123456", "f1");
    }

    private View shown(String tag) throws InterruptedException {
        // The page field must already point at the current RiskActivity, because the lookup runs
        // against its fragment manager.
        await(() -> page.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return page.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    @Test
    public void fingerprintFallsBackToTheShortPasswordWhichTheServerChecks() throws Exception {
        // The shadow sensor reports hardware present and one enrolled fingerprint, so the
        // fingerprint challenge can be offered on this device.
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // this device opened fingerprint pay before: its key is on both sides
        RuntimeEnvironment.getApplication().getSharedPreferences("epaysdk_fingerprint", Context.MODE_PRIVATE).edit().putString("fingerKey", "k1").commit();
        // The same key is also stored on the server account, matching the one in the device's
        // preferences.
        account.extra.put("fingerKey", "k1");

        ControllerRouter.route("risk", game(), new JSONObject().put("challengeType", "fingerprint"), result::set);
        page = next(RiskActivity.class);
        // Cancelling the fingerprint page moves to the short password page, and tvRiskDegrade
        // being visible there marks that fallback.
        shown("RiskFpFragment").findViewById(R.id.btnCancel).performClick();
        EditText pwd = shown("RiskShortPwdFragment").findViewById(R.id.et_risk_short_pwd);
        assertEquals(View.VISIBLE, shown("RiskShortPwdFragment").findViewById(R.id.tvRiskDegrade).getVisibility());
        // Typing six digits submits without any button press. A wrong password brings the server's
        // toast and empties the field for a retry.
        pwd.setText("654321");
        await(() -> "支付密码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", pwd.getText().toString());
        pwd.setText("123456");
        await(() -> result.last != null);
        assertEquals("000000", result.code());

        // Cleared so the await below waits for the second answer only.
        result.last = null;
        ControllerRouter.route("risk", game(), new JSONObject().put("challengeType", "fingerprint"), result::set);
        page = next(RiskActivity.class);
        shown("RiskFpFragment");
        // In the second round a simulated sensor success answers with no typing at all, and
        // challengeInfo in the answer carries payFingerPrint.
        sensor.authenticationSucceeds();
        await(() -> result.last != null);
        assertEquals("000000", result.code());
        assertTrue(result.last.otherParams.getJSONObject("challengeInfo").has("payFingerPrint"));
    }

    @Test
    public void ursLoginPasswordGivesTheLoginToken() throws Exception {
        // Registers this login account and its password on the stub, so the check is made by the
        // server.
        VerifyEndpoints.addUrsAccount("player@163.com", "s3cret");
        ControllerRouter.route("risk", game(), new JSONObject().put("challengeType", "ursLoginPwd").put("riskAccountId", "player@163.com"), result::set);
        page = next(RiskActivity.class);
        View urs = shown("RiskUrsLoginPwdFragment");
        ((EditText) urs.findViewById(R.id.et_token)).setText("wrong");
        urs.findViewById(R.id.btn_riskverify_token_c).performClick();
        await(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password only shows the toast. No answer is delivered, and the page stays open
        // for another try.
        assertNull(result.last);

        // The forgot-password link opens WebViewActivity from the application context, with the
        // retrieval page in the "url" extra.
        urs.findViewById(R.id.tvForgetPwd).performClick();
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://reg.163.com/getpasswd/RetakePassword.jsp", web.getStringExtra("url"));

        ((EditText) urs.findViewById(R.id.et_token)).setText("s3cret");
        urs.findViewById(R.id.btn_riskverify_token_c).performClick();
        await(() -> result.last != null);
        assertEquals("000000", result.code());
        // Success is reported as challengeType ursToken, with loginId echoing riskAccountId and a
        // loginToken 32 characters long.
        assertEquals("ursToken", result.last.otherParams.getString("challengeType"));
        assertEquals("player@163.com", result.last.otherParams.getString("loginId"));
        assertEquals(32, result.last.otherParams.getString("loginToken").length());
    }
}
