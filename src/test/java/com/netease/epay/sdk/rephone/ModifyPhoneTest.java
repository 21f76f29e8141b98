/*
 * Walks the "modifyPhone" controller through its screens against the local PayServer. The path
 * runs from an entrance page to a choice of how to prove the account (old-phone SMS or a face
 * check), then to binding the new phone and confirming it by SMS. setUp signs in an account that
 * has a phone and a short password set, and that is what makes the password-plus-SMS option
 * available. The helpers open the entrance from a FragmentActivity, follow it to
 * ChangePhoneActivity, and type the code the server recorded for a phone. The final
 * ControllerResult lands in result with the new phone masked: first three digits, four stars, last
 * four.
 */
package com.netease.epay.sdk.rephone;

import static com.netease.epay.sdk.EpayTests.await;
import static com.netease.epay.sdk.EpayTests.next;
import static com.netease.epay.sdk.EpayTests.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base_card.CardRouteTest;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.face.ui.FaceBeginWebankActivity;
import com.netease.epay.sdk.face.ui.FaceTransparentActivity;
import com.netease.epay.sdk.rephone.ui.BindNewPhoneActivity;
import com.netease.epay.sdk.rephone.ui.ChangePhoneActivity;
import com.netease.epay.sdk.rephone.ui.ChangePhoneEntranceActivity;
import com.netease.epay.sdk.rephone.ui.VerifyPhoneActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.epay.PayServer;

@RunWith(RobolectricTestRunner.class)
public class ModifyPhoneTest {
    private PayServer.Account account;
    /**
     * A one-element array, so that the lambda passed to route can assign to it.
     */
    private final ControllerResult[] result = new ControllerResult[1];

    @Before
    public void setUp() throws Exception {
        account = signIn();
        account.phone = "13800138000";
        // Any non-null value marks a short password as set.
        // noWayToProveTheAccountShowsCustomerService nulls it to take that route away.
        account.shortPwdHash = "set";
    }

    private ChangePhoneEntranceActivity openEntrance(boolean cbgCustom) throws Exception {
        Activity settings = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // cbgCustom selects which entrance variant is shown. Only the last test passes true.
        ControllerRouter.route("modifyPhone", settings, new JSONObject().put("cbgCustom", cbgCustom), r -> result[0] = r);
        // Builds the entrance from the intent the router started on settings, so the entrance's
        // own lifecycle and requests run.
        return Robolectric.buildActivity(ChangePhoneEntranceActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    private ChangePhoneActivity choose() throws Exception {
        ChangePhoneEntranceActivity entrance = openEntrance(false);
        // The entrance starts ChangePhoneActivity only after a server answer, so this polls with
        // peek, which does not consume the intent, and then takes it.
        await(() -> shadowOf(entrance).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(ChangePhoneActivity.class, shadowOf(entrance).getNextStartedActivity()).setup().get();
    }

    private static void enterSms(VerifyPhoneActivity page, String phone) {
        // Waits until the server has recorded a code for this phone, which shows the send request
        // arrived, and then types exactly that code.
        await(() -> PayServer.state().sms.containsKey(phone));
        ((EditText) page.findViewById(R.id.et_input_sms)).setText(PayServer.state().sms.get(phone));
        page.findViewById(R.id.btn_done).performClick();
    }

    @Test
    public void oldPhoneBySmsThenTheNewPhoneAnswersItMasked() throws Exception {
        ChangePhoneActivity choose = choose();
        assertEquals("支付密码+短信验证码", ((TextView) choose.findViewById(R.id.epaysdk_line_1)).getText().toString());
        choose.findViewById(R.id.epaysdk_line_1).performClick();
        // Discards the intent for the password page. Instead of typing a password, the next line
        // feeds the verifyPwd controller a success event directly.
        shadowOf(choose).getNextStartedActivity();
        // the pay password passes
        ControllerRouter.getController("verifyPwd").deal(new BaseEvent("000000", null));
        VerifyPhoneActivity old = next(VerifyPhoneActivity.class);
        // The old phone is shown masked: 13800138000 becomes 138****8000.
        assertTrue(((TextView) old.findViewById(R.id.epaysdk_tvPhoneNumber)).getText().toString().contains("138****8000"));
        old.findViewById(R.id.btn_done).performClick();
        // Pressing done with an empty code field only shows this toast and leaves the page open.
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        enterSms(old, "13800138000");

        BindNewPhoneActivity bind = next(BindNewPhoneActivity.class);
        ((EditText) bind.findViewById(R.id.epaysdk_etPhone)).setText("13900139000");
        bind.findViewById(R.id.epaysdk_btnOk).performClick();
        enterSms(next(VerifyPhoneActivity.class), "13900139000");

        await(() -> result[0] != null);
        assertEquals("000000", result[0].code);
        // The result object is the new phone masked (13900139000 becomes 139****9000), while the
        // account on the server stores the full number.
        assertEquals("139****9000", result[0].obj);
        assertEquals("13900139000", account.phone);
        // Both the choice page and the old-phone page have finished once the binding succeeds.
        assertTrue(choose.isFinishing() && old.isFinishing());
    }

    @Test
    public void aPassedFaceCheckLetsTheNewPhoneBind() throws Exception {
        account.realName = "张三";
        account.identityNo = "11010519491231002X";
        // Grants the camera and sets the animator duration scale to zero, so the face screens can
        // start and their animations end at once under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        ChangePhoneActivity choose = choose();
        choose.findViewById(R.id.epaysdk_line_2).performClick();
        next(FaceTransparentActivity.class);
        // Pressing next on the face start page is enough to pass the check here, and the flow goes
        // straight on to binding.
        next(FaceBeginWebankActivity.class).findViewById(R.id.btnNext).performClick();

        BindNewPhoneActivity bind = next(BindNewPhoneActivity.class);
        ((EditText) bind.findViewById(R.id.epaysdk_etPhone)).setText("13900139000");
        bind.findViewById(R.id.epaysdk_btnOk).performClick();
        enterSms(next(VerifyPhoneActivity.class), "13900139000");
        await(() -> result[0] != null);
        assertEquals("139****9000", result[0].obj);
        assertEquals("13900139000", account.phone);
    }

    @Test
    public void onlyPaySmsOffersCustomerServiceAndBackAborts() throws Exception {
        ChangePhoneActivity choose = choose();
        View notAvailable = choose.findViewById(R.id.epaysdk_changePhone_tvNotAvailable);
        // With only the pay password plus SMS route open, the "not available" link is shown, and
        // it opens the customer-service dialog.
        assertEquals(View.VISIBLE, notAvailable.getVisibility());
        notAvailable.performClick();
        // The dialog fragment is committed asynchronously, so the main looper is run before
        // looking it up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(choose.getSupportFragmentManager().findFragmentByTag("showCustomerServiceDialog"));

        // back(null) answers FC0000 straight away and finishes the page.
        choose.back(null);
        assertEquals("FC0000", result[0].code);
        assertTrue(choose.isFinishing());
    }

    @Test
    public void noWayToProveTheAccountShowsCustomerService() throws Exception {
        // With no short password there is no way left to prove the account, so the choice page
        // opens the customer-service dialog by itself.
        account.shortPwdHash = null;
        ChangePhoneActivity choose = choose();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(choose.getSupportFragmentManager().findFragmentByTag("showCustomerServiceDialog"));
    }

    @Test
    public void cbgEntranceShowsTheBoundPhoneOrBindsOneWithACard() throws Exception {
        ChangePhoneEntranceActivity entrance = openEntrance(true);
        // The cbg entrance shows the bound phone, masked, once the account has loaded.
        await(() -> ((TextView) entrance.findViewById(R.id.epaysdk_tvBoundPhone)).getText().toString().contains("138****8000"));

        account.phone = null;
        ChangePhoneEntranceActivity noPhone = openEntrance(true);
        // With no phone, the button turns into the add-card entry. Adding a card with phone
        // 13700137000 binds that phone, and it comes back as 137****7000.
        await(() -> ((TextView) noPhone.findViewById(R.id.epaysdk_btnChangeNumber)).getText().toString().equals("添加银行卡"));
        noPhone.findViewById(R.id.epaysdk_btnChangeNumber).performClick();
        CardRouteTest.addCard(noPhone, "6217001234567890", "13700137000");
        await(() -> result[0] != null);
        assertEquals("137****7000", result[0].obj);
        assertTrue(noPhone.isFinishing());
    }
}
