/*
 * Drives the "finger" route with Robolectric's fingerprint shadow standing in for the sensor.
 * setUp gives the account short password 123456 and reports detected hardware with one enrolled
 * fingerprint. open() runs the opening flow, password then a sensor success, which the pay tests
 * need first. Each route answers into a shared Result, reset between routes. The tests then
 * trigger sensor success, failure, fatal error or page closing and read the code.
 */
package com.netease.epay.sdk.finger;

import static com.netease.epay.sdk.EpayTests.await;
import static com.netease.epay.sdk.EpayTests.game;
import static com.netease.epay.sdk.EpayTests.next;
import static com.netease.epay.sdk.EpayTests.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.fingerprint.FingerprintManager;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.epay.sdk.EpayTests;
import com.netease.epay.sdk.base.ui.OnlyMessageFragment;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.psw.VerifyPwdActivity;
import com.netease.epay.sdk.wallet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import stubs.epay.PayServer;
import stubs.epay.VerifyEndpoints;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    private PayServer.Account account;
    /**
     * The shadow behind the app's FingerprintManager; its authenticationSucceeds and
     * authenticationFails calls drive the page's pending callback.
     */
    private ShadowFingerprintManager sensor;
    private final EpayTests.Result result = new EpayTests.Result();

    @Before
    public void setUp() throws Exception {
        account = signIn();
        VerifyEndpoints.setShortPwd(account, "123456", "f1");
        // Shadow.extract yields the shadow of the same FingerprintManager the app receives from
        // getSystemService.
        sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
    }

    /**
     * The route shows the password page before any sensor step; setting the six digits submits it
     * with no button press.
     */
    private void typePwd() throws InterruptedException {
        VerifyPwdActivity page = next(VerifyPwdActivity.class);
        ((EditText) page.findViewById(com.netease.epay.sdk.psw.R.id.et_verify_pwd)).setText("123456");
    }

    private FingerprintActivity open() throws Exception {
        ControllerRouter.route("finger", game(), ControllerJsonBuilder.getFingerJson(1, true, null), result::set);
        FingerprintActivity host = next(FingerprintActivity.class);
        typePwd();
        // The authentication fragment appears only after the password is accepted, so the success
        // is sent only once it is present.
        await(() -> host.getSupportFragmentManager().findFragmentByTag("FingerprintAuthenticationFragment") != null);
        sensor.authenticationSucceeds();
        await(() -> result.last != null);
        return host;
    }

    @Test
    public void openAfterThePasswordThenPayByFingerprintThenClose() throws Exception {
        // Opening ends the route with 000000 and finishes the host page.
        assertTrue(open().isFinishing());
        assertEquals("000000", result.code());

        result.last = null;
        ControllerRouter.route("finger", game(), ControllerJsonBuilder.getFingerJson(4, true, "u1"), result::set);
        FingerprintActivity host = next(FingerprintActivity.class);
        await(() -> host.getSupportFragmentManager().findFragmentByTag("FingerprintVerifyFragment") != null);
        // A failed read leaves the verify page open with a retry hint instead of ending the route.
        sensor.authenticationFails();
        TextView tip = host.getSupportFragmentManager().findFragmentByTag("FingerprintVerifyFragment").getView().findViewById(R.id.tvFinger);
        assertEquals("再试一次", tip.getText().toString());
        sensor.authenticationSucceeds();
        await(() -> result.last != null);
        assertEquals("000000", result.code());
        assertTrue(host.isFinishing());

        result.last = null;
        // This route is answered with no page interaction, and afterwards the account holds no
        // fingerKey.
        ControllerRouter.route("finger", game(), ControllerJsonBuilder.getFingerJson(2, false, null), result::set);
        await(() -> result.last != null);
        assertEquals("000000", result.code());
        assertFalse(account.extra.containsKey("fingerKey"));
    }

    @Test
    public void payWithAFatalSensorErrorTakesThePassword() throws Exception {
        open();
        result.last = null;
        ControllerRouter.route("finger", game(), ControllerJsonBuilder.getFingerJson(4, true, "u1"), result::set);
        FingerprintActivity host = next(FingerprintActivity.class);
        await(() -> host.getSupportFragmentManager().findFragmentByTag("FingerprintVerifyFragment") != null);
        ((FingerprintVerifyFragment) host.getSupportFragmentManager().findFragmentByTag("FingerprintVerifyFragment"))
                .onAuthenticationFail(true, null);
        typePwd();
        await(() -> result.last != null);
        assertEquals("000000", result.code());
    }

    @Test
    public void payPageClosedByBackStopsTheSensor() throws Exception {
        open();
        ControllerRouter.route("finger", game(), ControllerJsonBuilder.getFingerJson(4, true, "u1"), result::set);
        // The host is built here rather than through next(), so the test keeps its
        // ActivityController and can take the page through pause, stop and destroy.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ActivityController<FingerprintActivity> host = Robolectric.buildActivity(FingerprintActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        await(() -> host.get().getSupportFragmentManager().findFragmentByTag("FingerprintVerifyFragment") != null);
        host.get().onBackPressed();
        host.pause().stop().destroy();
        // ShadowFingerprintManager throws when no authentication is pending, so this shows that
        // closing the page stopped the listening.
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
        // The route is ended directly through the router, so no finger route is left open after
        // the test.
        ControllerRouter.exit("FC0000", null);
    }

    @Test
    public void payWithoutFingerprintStatusTakesThePasswordAndCloseGivesUserAbort() throws Exception {
        ControllerRouter.route("finger", game(), ControllerJsonBuilder.getFingerJson(4, false, "u1"), result::set);
        next(FingerprintActivity.class);
        // With the second argument false, the password page follows the host, and backing out of
        // it answers FC0000.
        next(VerifyPwdActivity.class).onBackPressed();
        assertEquals("FC0000", result.code());
    }

    @Test
    public void openWithoutAnEnrolledFingerShowsTheMessage() throws Exception {
        ControllerRouter.route("finger", game(), ControllerJsonBuilder.getFingerJson(1, false, null), result::set);
        FingerprintActivity host = next(FingerprintActivity.class);
        // The host shows an OnlyMessageFragment and sends no answer until its OK button is
        // pressed.
        await(() -> host.getSupportFragmentManager().findFragmentByTag("OnlyMessageFragment") != null);
        assertNull(result.last);
        ((OnlyMessageFragment) host.getSupportFragmentManager().findFragmentByTag("OnlyMessageFragment")).getView()
                .findViewById(com.netease.epay.sdk.base0.R.id.btn_ok).performClick();
        assertEquals("FC0000", result.code());
    }
}
