/*
 * Checks the h5onlinebank route. Routing with a bankId opens H5OnLineBankPayActivity, whose
 * WebPayFullFragment loads the bank's pay URL. A cyberBankPayResult message sent through the
 * JavaScript bridge then ends the flow with its retcode. A second test covers early exits: an
 * unknown bankId, the activity started with no controller, and CCBPayResultActivity started bare,
 * which finishes at once.
 */
package com.netease.epay.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.netease.epay.sdk.Constants;
import com.netease.epay.sdk.EpayTests;
import com.netease.epay.sdk.base_pay.PayData;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.pay.ui.CCBPayResultActivity;
import com.netease.epay.sdk.pay.ui.H5OnLineBankPayActivity;
import com.netease.epay.sdk.pay.ui.WebPayFullFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class H5OnLineBankTest {
    /**
     * Holds the flow's result from the route callback; tests wait for it to turn non-null.
     */
    private final ControllerResult[] got = new ControllerResult[1];

    private H5OnLineBankPayActivity route(JSONObject params) throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ControllerRouter.route("h5onlinebank", game, params, r -> got[0] = r);
        return EpayTests.next(H5OnLineBankPayActivity.class);
    }

    @Test
    public void bankPageShowsAndItsResultEndsTheFlow() throws Exception {
        EpayTests.signIn();
        // mainOrderId is cleared so the test can prove the route creates a new one, starting with
        // M, and passes it in the fragment's arguments.
        PayData.mainOrderId = null;
        H5OnLineBankPayActivity page = route(new JSONObject().put("bankId", "ICBC").put("isChantEwalletPay", true));
        EpayTests.await(() -> page.getCurrentFragment() != null);
        WebView web = page.getCurrentFragment().getView().findViewById(R.id.web_pay_webview);
        assertEquals("https://ebank.example/pay?bank=ICBC", shadowOf(web).getLastLoadedUrl());
        assertEquals(PayData.mainOrderId, page.getCurrentFragment().getArguments().getString("WebActivity_main_orderId"));
        assertTrue(PayData.mainOrderId.startsWith("M"));

        Object bridge = shadowOf(web).getJavascriptInterface(WebPayFullFragment.JS_NAME);
        Method send = bridge.getClass().getMethod("send", String.class, String.class);
        send.setAccessible(true);
        // The message's retcode becomes the code passed to the caller, and the page finishes.
        send.invoke(bridge, "cyberBankPayResult", "{\"retcode\":\"016010\",\"retdesc\":\"银行支付未完成\"}");
        EpayTests.await(() -> got[0] != null);
        assertEquals("016010", got[0].code);
        assertTrue(page.isFinishing());
    }

    @Test
    public void unknownBankOrNoControllerEndWithTheirCodes() throws Exception {
        EpayTests.signIn();
        route(new JSONObject().put("bankId", "NOBANK"));
        EpayTests.await(() -> got[0] != null);
        assertEquals("FC1004", got[0].code);

        String[] exit = new String[1];
        // EXIT_CALLBACK is static, so the old value is restored in finally and other tests are
        // unaffected.
        Constants.IExitCallback before = Constants.EXIT_CALLBACK;
        Constants.EXIT_CALLBACK = (code, msg) -> exit[0] = code;
        try {
            // Built without going through route, the activity has no controller and reports FC1002
            // through EXIT_CALLBACK.
            Robolectric.buildActivity(H5OnLineBankPayActivity.class).setup();
            assertEquals("FC1002", exit[0]);
        } finally {
            Constants.EXIT_CALLBACK = before;
        }
        assertTrue(Robolectric.buildActivity(CCBPayResultActivity.class).setup().get().isFinishing());
    }
}
