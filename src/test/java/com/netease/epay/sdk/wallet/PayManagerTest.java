/*
 * Drives the pay-settings page against the stub pay server. An account is seeded and the page is
 * built, then each row is clicked in turn to check that it starts the matching controller or page.
 * The phone change is finished by handing the "modifyPhone" controller, registered by the click,
 * the success event itself. The fingerprint switch is turned off through its confirm dialog, after
 * which the stub account must have lost its key.
 */
package com.netease.epay.sdk.wallet;

import static com.netease.epay.sdk.EpayTests.await;
import static com.netease.epay.sdk.EpayTests.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.netease.epay.sdk.base.core.CoreData;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.ui.TwoButtonMessageFragment;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.model.BizType;
import com.netease.epay.sdk.wallet.ui.WalletPayManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.epay.PayServer;

@RunWith(RobolectricTestRunner.class)
public class PayManagerTest {

    private static String text(WalletPayManagerActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void paySettingsReachTheirControllersAndTheNewPhoneShows() throws Exception {
        PayServer.Account account = signIn();
        account.phone = "13800138000";
        account.extra.put("selfHelpUrl", "https://help.example/self");
        // A stored fingerKey is what the page shows as fingerprint on; the last assertion checks
        // that closing it removes the key on the server.
        account.extra.put("fingerKey", "device key");
        WalletPayManagerActivity page = Robolectric.buildActivity(WalletPayManagerActivity.class,
                new Intent().putExtra("showModifyPwdHint", false)).setup().get();
        // The phone arrives asynchronously, so the test waits for it; the mask keeps the first
        // three and last four digits, so 13800138000 becomes 138****8000.
        await(() -> "138****8000".equals(text(page, R.id.tvMaskPhoneNo)));
        assertEquals("设置支付密码", text(page, R.id.tv_forget_pwd));
        // Empty because the intent turns showModifyPwdHint off.
        assertEquals("", text(page, R.id.tvModifyPwdHint));

        page.findViewById(R.id.tv_forget_pwd).performClick();
        assertEquals(BizType.BIZ_SET_PWD, CoreData.biz);
        assertNotNull(ControllerRouter.getController("resetPwd"));

        page.findViewById(R.id.v_close_gen).performClick();
        assertNotNull(ControllerRouter.getController("close_risk"));

        page.findViewById(R.id.tv_help_self).performClick();
        assertEquals("https://help.example/self", shadowOf(page).getNextStartedActivity().getStringExtra("url"));

        page.findViewById(R.id.tvModifySecurePhoneNo).performClick();
        // Delivering this event to the controller the click registered plays a finished phone
        // change: code 000000 with the new masked number, which the page must toast and then show.
        BaseEvent changed = new BaseEvent("000000", null);
        changed.obj = "139****9000";
        ControllerRouter.getController("modifyPhone").deal(changed);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("139****9000", text(page, R.id.tvMaskPhoneNo));

        CheckBox finger = page.findViewById(R.id.cb_finger_status);
        assertTrue(finger.isChecked());
        page.findViewById(R.id.v_switch_finger).performClick();
        // Idling the main looper lets the confirm fragment be added before it is looked up by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        TwoButtonMessageFragment confirm = (TwoButtonMessageFragment) page.getSupportFragmentManager().findFragmentByTag("closeFinger_confirm");
        confirm.getView().findViewById(com.netease.epay.sdk.base0.R.id.btn_right).performClick();
        await(() -> !finger.isChecked());
        assertFalse(account.extra.containsKey("fingerKey"));
    }
}
