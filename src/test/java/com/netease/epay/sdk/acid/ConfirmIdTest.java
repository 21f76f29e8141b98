/*
 * Walks the confirmID route as a user would. setUp creates a session through the "register" route
 * with no UI. openIdentityPage goes from the game through PrepareActivity and SetPwdActivity to
 * ConfirmIDActivity. Each test then fills in the identity page and checks both the code sent to
 * the route's callback and what PayServer stored for the account. result is the one slot every
 * route writes to, so it is reset to null before waiting for the next answer. Each page is built
 * by hand from the intent the previous page started.
 */
package com.netease.epay.sdk.acid;

import static com.netease.epay.sdk.EpayTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.netease.epay.sdk.EpayTests;
import com.netease.epay.sdk.acid.ui.ConfirmIDActivity;
import com.netease.epay.sdk.acid.ui.PrepareActivity;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.psw.R;
import com.netease.epay.sdk.psw.SetPwdActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.epay.PayServer;

@RunWith(RobolectricTestRunner.class)
public class ConfirmIdTest {
    private static final String ID = "11010519491231002X";
    private Activity game;
    private ControllerResult result;
    private PayServer.Account account;

    @Before
    public void setUp() throws Exception {
        EpayTests.startServer();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // With isNeedUI false, register answers without any page. The account is then found in
        // PayServer through the session id the SDK now holds.
        ControllerRouter.route("register", game, new JSONObject("{isNeedUI:false}"), r -> result = r);
        await(() -> result != null);
        account = PayServer.state().sessions.get(BaseData.getBus().sessionId).account;
        // Clearing result makes the confirmID steps wait for their own answer rather than
        // register's.
        result = null;
    }

    /** From the game's route through the short password page to the identity page. */
    private ConfirmIDActivity openIdentityPage() throws Exception {
        // btnString becomes the label of the identity page's next button, which the risk test
        // checks.
        ControllerRouter.route("confirmID", game, new JSONObject("{uuid:'u1', btnString:'确认开通'}"), r -> result = r);
        // The route starts PrepareActivity at once, so its intent can be taken without waiting.
        PrepareActivity prepare = Robolectric.buildActivity(PrepareActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // PrepareActivity starts the password page only after an answer from a worker thread,
        // hence the await.
        await(() -> shadowOf(prepare).peekNextStartedActivity() != null);
        SetPwdActivity setPwd = Robolectric.buildActivity(SetPwdActivity.class, shadowOf(prepare).getNextStartedActivity()).setup().get();
        type(setPwd, R.id.et_pwd, "123456");
        setPwd.findViewById(R.id.btn_pwd_next).performClick();
        // A confirmation that differs from the first entry gives the mismatch toast checked below.
        type(setPwd, R.id.et_pwd, "654321");
        setPwd.findViewById(R.id.btn_pwd_next).performClick();
        assertEquals("两次输入的密码不一致，请重新设置", ShadowToast.getTextOfLatestToast());
        // After a mismatch, the page asks for both entries again, so a matching entry and
        // confirmation follow.
        for (int i = 0; i < 2; i++) {
            type(setPwd, R.id.et_pwd, "123456");
            setPwd.findViewById(R.id.btn_pwd_next).performClick();
        }
        assertTrue(setPwd.isFinishing());
        assertTrue(prepare.isFinishing());
        // PrepareActivity starts the identity page with the chosen password in the dwspDecode
        // extra.
        Intent toConfirm = shadowOf(prepare).getNextStartedActivity();
        assertEquals("123456", toConfirm.getStringExtra("dwspDecode"));
        return Robolectric.buildActivity(ConfirmIDActivity.class, toConfirm).setup().get();
    }

    private static void type(Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static void next(Activity page, String toast) {
        page.findViewById(R.id.btnNext).performClick();
        // A null toast skips the check, for a click that is expected to go through.
        if (toast != null) {
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void smsPathActivatesRealNameAndSetsTheShortPassword() throws Exception {
        ConfirmIDActivity page = openIdentityPage();
        // Each empty field blocks the click with its own toast, in the order name, identity
        // number, phone.
        next(page, "请填写本人姓名");
        type(page, R.id.etName, "张三");
        next(page, "请输入身份证号");
        type(page, R.id.etIdentity, ID);
        next(page, "请输入手机号");
        // The phone number is typed with spaces but stored without them, and PayServer's sms map
        // is keyed on the number without spaces.
        type(page, R.id.etPhone, "138 0000 0000");
        next(page, null);
        // The SMS fragment appears only after a request answers.
        await(() -> page.getSupportFragmentManager().findFragmentByTag("ConfirmIdSmsFragment") != null);
        Fragment sms = page.getSupportFragmentManager().findFragmentByTag("ConfirmIdSmsFragment");
        EditText code = sms.requireView().findViewById(R.id.et_sms_code);
        // Picks a code that surely differs from the one PayServer sent: 111111 if the sent code is
        // 000000, otherwise 000000.
        code.setText("000000".equals(PayServer.state().sms.get("13800000000")) ? "111111" : "000000");
        sms.requireView().findViewById(R.id.btn_sms_confirm).performClick();
        // A wrong code shows the error toast and leaves the fragment open for a second try with
        // the real code.
        await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        code.setText(PayServer.state().sms.get("13800000000"));
        sms.requireView().findViewById(R.id.btn_sms_confirm).performClick();
        await(() -> result != null);

        assertEquals("000000", result.code);
        assertTrue(page.isFinishing());
        assertEquals("张三", account.realName);
        assertEquals(ID, account.identityNo);
        assertEquals("13800000000", account.phone);
        // The short password is stored as the SHA-256 of the password followed by the account's
        // shortPwdFactor.
        assertEquals(PayServer.sha("SHA-256", "123456" + account.shortPwdFactor), account.shortPwdHash);
        // Once the route has answered, its controller is no longer registered.
        assertNull(ControllerRouter.getController("confirmID"));
    }

    @Test
    public void validRiskSmsGoesStraightToActivationAndBackAborts() throws Exception {
        // The phone and riskSmsValid are set before the page opens, so the page picks them up when
        // it starts.
        account.phone = "13900000000";
        account.extra.put("riskSmsValid", true);
        ConfirmIDActivity page = openIdentityPage();
        EditText phone = page.findViewById(R.id.etPhone);
        assertEquals("13900000000", phone.getText().toString());
        // With a valid risk SMS the phone is filled in and locked, and a single click answers with
        // no SMS step.
        assertFalse(phone.isEnabled());
        assertEquals("确认开通", ((Button) page.findViewById(R.id.btnNext)).getText().toString());
        type(page, R.id.etName, "李四");
        type(page, R.id.etIdentity, ID);
        next(page, null);
        await(() -> result != null);
        assertEquals("000000", result.code);
        assertEquals("李四", account.realName);

        result = null;
        // A second pass through the password pages opens a new identity page. Back on that page
        // answers FC0000 at once, with no await needed.
        page = openIdentityPage();
        page.onBackPressed();
        assertEquals("FC0000", result.code);
        assertTrue(page.isFinishing());
    }
}
