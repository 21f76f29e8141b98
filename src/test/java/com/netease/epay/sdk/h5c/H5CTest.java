/*
 * Drives the h5c web-page flow under Robolectric. Routing "h5c" from a bare host activity opens an
 * H5CWebViewActivity, and later pages are opened by calling that page's JavaScript bridge object
 * through reflection, because the emulated WebView runs no script. Results travel two ways: the
 * route callback stores the final ControllerResult in got, and a child page's result is replayed
 * into its opener with receiveResult, so the opener's evaluated JavaScript can be checked. Tests
 * close the flow by back on the first page or by endFlow, then check that got holds the code and
 * the controller is unregistered.
 */
package com.netease.epay.sdk.h5c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.netease.epay.sdk.EpayTests;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.datac.DataPointCaches;
import com.netease.epay.sdk.h5c.ui.H5CWebViewActivity;
import com.netease.epay.sdk.h5c.ui.H5CWebViewFragment;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class H5CTest {
    /**
     * One-slot holder the route lambda can write into. It stays null until the whole flow ends,
     * which lets tests prove that closing an inner page did not end it.
     */
    private final ControllerResult[] got = new ControllerResult[1];

    private H5CWebViewActivity first(String url) throws Exception {
        // A bare Activity serves as the calling screen that route needs as its context.
        Activity game = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        ControllerRouter.route("h5c", game, new JSONObject().put("url", url), r -> got[0] = r);
        // EpayTests.next is expected to return the activity that route started. Idling the main
        // looper then runs queued fragment and load work before the test reads the WebView.
        H5CWebViewActivity page = EpayTests.next(H5CWebViewActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** Page 1's script opens page 2 through the bridge, with the page config as JSON. */
    private static H5CWebViewActivity open(H5CWebViewActivity opener, String config) throws Exception {
        bridge(opener, "openPage", "https://pages.example/h5c/second", config);
        // peek leaves the started intent queued, so returnResult can later take the same entry
        // with getNextStartedActivityForResult.
        ShadowActivity.IntentForResult started = shadowOf(opener).peekNextStartedActivityForResult();
        // Robolectric does not launch started activities by itself, so the next page is built from
        // the captured intent.
        H5CWebViewActivity page = org.robolectric.Robolectric.buildActivity(H5CWebViewActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** Android hands a closed page's result to the page that started it for one. */
    private static String returnResult(H5CWebViewActivity opener, H5CWebViewActivity page) {
        ShadowActivity.IntentForResult started = shadowOf(opener).getNextStartedActivityForResult();
        // openPage with a callback config is expected to start the page for a result with 4097,
        // whereas the plain config used later yields -1.
        assertEquals(4097, started.requestCode);
        // Replays the closed page's result code and intent into the opener, as the system would on
        // return. The opener then evaluates its callback script, which is read back from the last
        // evaluated JavaScript.
        shadowOf(opener).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        return shadowOf(web(opener)).getLastEvaluatedJavascript();
    }

    /** Calls the page's bridge as its script would (Robolectric's WebView runs no script). */
    private static Object bridge(H5CWebViewActivity page, String call, String... args) throws Exception {
        Object bridge = shadowOf(web(page)).getJavascriptInterface(H5CWebViewFragment.JS_NAME);
        Class<?>[] types = new Class<?>[args.length];
        // Every bridge method is looked up with only String parameters, one per argument, so a
        // call with no arguments finds the no-argument method.
        Arrays.fill(types, String.class);
        Method method = bridge.getClass().getMethod(call, types);
        // setAccessible lets invoke work even when the bridge class itself is not public.
        method.setAccessible(true);
        Object back = method.invoke(bridge, (Object[]) args);
        // Bridge calls may post work to the main thread. Idling runs it, so its effects are
        // visible when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return back;
    }

    private static WebView web(H5CWebViewActivity page) {
        // The WebView sits inside the fragment added under H5CWebViewFragment.TAG, so that
        // fragment must already be attached and have its view.
        return page.getSupportFragmentManager().findFragmentByTag(H5CWebViewFragment.TAG).getView().findViewById(R.id.h5c_webview);
    }

    @Test
    public void routeShowsTheInitPageAndPlainBackEndsWithUserAbort() throws Exception {
        H5CWebViewActivity page = first("https://pages.example/h5c/home");
        assertEquals("https://pages.example/h5c/home", shadowOf(web(page)).getLastLoadedUrl());
        assertTrue(page.isTitleBarVisible());

        // Back with no intercept dialog configured ends the flow at once: the callback gets
        // FC0000, the page finishes and the h5c controller is removed.
        page.back(null);
        assertEquals("FC0000", got[0].code);
        assertTrue(page.isFinishing());
        assertEquals(null, ControllerRouter.getController("h5c"));
    }

    @Test
    public void backInterceptDialogButtonsRedirectOrReturnTheResultToTheCaller() throws Exception {
        H5CWebViewActivity first = first("https://pages.example/h5c/home");
        // backInterceptorModalData gives the second page a confirm dialog on back. The left button
        // (redirect_inner) loads its operateContent URL in the same page; the right one (back)
        // closes the page with operateContent as its result.
        H5CWebViewActivity second = open(first, "{\"jsCallbackId\":\"cb1\",\"pageInitData\":{\"backInterceptorModalData\":"
                + "{\"title\":\"确定离开？\",\"content\":\"订单尚未完成\","
                + "\"buttons\":[{\"text\":\"再看看\",\"operateWay\":\"redirect_inner\",\"operateContent\":\"https://pages.example/h5c/stay\"},"
                + "{\"text\":\"离开\",\"operateWay\":\"back\",\"operateContent\":\"left\"}]}}}");

        second.back(null);
        // The dialog is shown asynchronously, so the looper is idled before clickDialog looks it
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        clickDialog(second, R.id.btn_left);
        assertEquals("https://pages.example/h5c/stay", shadowOf(web(second)).getLastLoadedUrl());

        second.back(null);
        shadowOf(Looper.getMainLooper()).idle();
        clickDialog(second, R.id.btn_right);
        assertTrue(second.isFinishing());
        // Leaving through the dialog reports RESULT_CANCELED with {"operateContent":"left"} in the
        // data extra, and got stays null because only the inner page closed.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
        assertEquals("{\"operateContent\":\"left\"}", shadowOf(second).getResultIntent().getStringExtra("data"));
        assertEquals(null, got[0]);
        first.back(null);
        assertEquals("FC0000", got[0].code);
    }

    @Test
    public void pageOpensTheNextPageAndItsScriptHearsTheResult() throws Exception {
        H5CWebViewActivity first = first("https://pages.example/h5c/home");
        String config = "{\"jsCallbackId\":\"cb1\",\"pageInitData\":{\"orderId\":\"o1\"}}";
        H5CWebViewActivity second = open(first, config);
        // getPageInitData returns the config's pageInitData object as a JSON string.
        assertEquals("{\"orderId\":\"o1\"}", bridge(second, "getPageInitData"));
        bridge(second, "trackData", "{\"category\":\"h5c\",\"eventId\":\"payClick\"}");
        assertTrue(DataPointCaches.getPoints().stream().anyMatch(p -> p.contains("payClick")));
        // mergePageResult accumulates keys across calls, so both keys reach the callback together
        // as one object.
        bridge(second, "mergePageResult", "{\"paid\":true}");
        bridge(second, "mergePageResult", "{\"orderId\":\"o1\"}");
        bridge(second, "close");
        assertTrue(second.isFinishing());
        // close delivers the merged page result with -1 as the callback's first argument. Back
        // after mergeNativePageResult delivers 0 with only the native result, and the page result
        // merged earlier is not sent.
        assertEquals("window[\"cb1\"] && window[\"cb1\"](-1, {\"paid\":true,\"orderId\":\"o1\"})", returnResult(first, second));

        H5CWebViewActivity third = open(first, config);
        bridge(third, "mergePageResult", "{\"paid\":true}");
        bridge(third, "mergeNativePageResult", "{\"operateContent\":\"left\"}");
        third.back(null);
        assertTrue(third.isFinishing());
        assertEquals("window[\"cb1\"] && window[\"cb1\"](0, {\"operateContent\":\"left\"})", returnResult(first, third));

        // With no jsCallbackId in the config the page is started with requestCode -1, so no result
        // comes back, and the flow is still open afterwards.
        bridge(first, "openPage", "https://pages.example/h5c/plain", "{\"showTitle\":true}");
        assertEquals(-1, shadowOf(first).getNextStartedActivityForResult().requestCode);
        assertEquals(null, got[0]);
        first.back(null);
        assertEquals("FC0000", got[0].code);
    }

    @Test
    public void endFlowFromTheNextPageGivesTheGameItsCodeAndClosesEveryPage() throws Exception {
        H5CWebViewActivity first = first("https://pages.example/h5c/home");
        H5CWebViewActivity second = open(first, "{\"jsCallbackId\":\"cb1\"}");
        // endFlow takes a code, a message and a JSON of extra params. Called from an inner page,
        // it ends the whole flow: both pages finish and otherParams carries orderId.
        bridge(second, "endFlow", "000000", "支付成功", "{\"orderId\":\"o1\"}");
        assertEquals("000000", got[0].code);
        assertEquals("o1", got[0].otherParams.getString("orderId"));
        assertTrue(second.isFinishing());
        assertTrue(first.isFinishing());
        assertEquals(null, ControllerRouter.getController("h5c"));
    }

    private static void clickDialog(H5CWebViewActivity page, int button) {
        // The intercept dialog is added under the tag RetainDialogFragment, and its buttons are
        // found in the fragment's Dialog window.
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("RetainDialogFragment");
        assertNotNull(dialog);
        View view = dialog.getDialog().findViewById(button);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
