/*
 * Checks the recharge-card deposit page on its own, built directly rather than routed. Choices
 * must come in order: type, then face value, then card number. The deposit is refused while the
 * stub server disallows payment. Once allowed, it credits the balance and opens a success page
 * whose done button leads back to the deposit home.
 */
package com.netease.epay.sdk.depositwithdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.epay.sdk.EpayTests;
import com.netease.epay.sdk.depositwithdraw.ui.DepositPhoneOilCardActivity;
import com.netease.epay.sdk.depositwithdraw.ui.DepositPhoneOilCardSuccActivity;
import com.netease.epay.sdk.depositwithdraw.ui.DepositWithdrawActivity;
import com.netease.epay.sdk.wallet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.epay.PayServer;

@RunWith(RobolectricTestRunner.class)
public class RechargeCardTest {

    /**
     * Picks from the list in the latest shown dialog; the click reaches the page through the main
     * looper, which is idled so the choice is visible at once.
     */
    private static void pick(int position) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cardTypeFaceValueNumberAndPasswordDepositOnceLet() throws Exception {
        PayServer.Account account = EpayTests.signIn();
        DepositPhoneOilCardActivity page = Robolectric.buildActivity(DepositPhoneOilCardActivity.class).setup().get();
        TextView agreement = page.findViewById(R.id.tv_agreement);
        // The agreement text arrives asynchronously, so the test waits for it before touching the
        // form.
        EpayTests.await(() -> "《充值卡转让及使用协议》".equals(agreement.getText().toString()));

        page.findViewById(R.id.ll_card_value).performClick();
        assertEquals("请先选择充值卡类型", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.ll_card_type).performClick();
        pick(2);
        // Position 2 leaves the type label empty; only position 0 fills it.
        assertEquals("", ((TextView) page.findViewById(R.id.tv_card_type)).getText().toString());
        pick(0);
        assertEquals("移动充值卡", ((TextView) page.findViewById(R.id.tv_card_type)).getText().toString());
        page.findViewById(R.id.et_card_num).performClick();
        assertEquals("请先选择充值卡面值", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.ll_card_value).performClick();
        pick(1);
        assertEquals("100元", ((TextView) page.findViewById(R.id.tv_card_value)).getText().toString());

        ((EditText) page.findViewById(R.id.et_card_num)).setText("1234567890123456");
        ((EditText) page.findViewById(R.id.et_card_password)).setText("987654321");
        // The deposit button is enabled now that type, value, card number and password are all
        // filled in.
        assertTrue(page.findViewById(R.id.btn_deposit).isEnabled());
        page.findViewById(R.id.btn_deposit).performClick();
        // Payment is still disallowed, so the server refuses and nothing is credited.
        EpayTests.await(() -> "充值未成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, account.balanceCents);

        PayServer.state().payAllowed = true;
        page.findViewById(R.id.btn_deposit).performClick();
        EpayTests.await(page::isFinishing);
        // The 100元 face value is credited as 10000 cents.
        assertEquals(10000, account.balanceCents);
        DepositPhoneOilCardSuccActivity done = Robolectric.buildActivity(DepositPhoneOilCardSuccActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals("100元", ((TextView) done.findViewById(R.id.tv_amount)).getText().toString());
        done.findViewById(R.id.btn_withdraw_done).performClick();
        Intent home = shadowOf(done).getNextStartedActivity();
        assertEquals(DepositWithdrawActivity.class.getName(), home.getComponent().getClassName());
        // The done button starts the home with finishSelf set and closes the success page.
        assertTrue(home.getBooleanExtra("finishSelf", false));
        assertTrue(done.isFinishing());
    }
}
