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

import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.h5c.ui.H5CWebViewActivity;
import com.netease.epay.sdk.h5c.ui.H5CWebViewFragment;
import com.netease.epay.sdk.h5c.ui.H5cPageConfig;
import com.netease.epay.sdk.pay.PayFlows;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class H5CTest {
    private final ControllerResult[] got = new ControllerResult[1];

    private H5CWebViewActivity first(String url) throws Exception {
        Activity game = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        ControllerRouter.route("h5c", game, new JSONObject().put("url", url), r -> got[0] = r);
        H5CWebViewActivity page = PayFlows.next(game);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static WebView web(H5CWebViewActivity page) {
        return page.getSupportFragmentManager().findFragmentByTag(H5CWebViewFragment.TAG).getView().findViewById(R.id.h5c_webview);
    }

    @Test
    public void routeShowsTheInitPageAndPlainBackEndsWithUserAbort() throws Exception {
        H5CWebViewActivity page = first("https://pages.example/h5c/home");
        assertEquals("https://pages.example/h5c/home", shadowOf(web(page)).getLastLoadedUrl());
        assertTrue(page.isTitleBarVisible());

        page.back(null);
        assertEquals("FC0000", got[0].code);
        assertTrue(page.isFinishing());
        assertEquals(null, ControllerRouter.getController("h5c"));
    }

    @Test
    public void backInterceptDialogButtonsRedirectOrReturnTheResultToTheCaller() throws Exception {
        H5CWebViewActivity first = first("https://pages.example/h5c/home");
        H5cPageConfig config = new H5cPageConfig();
        config.jsCallbackId = "cb1";
        config.pageInitDta = "{\"backInterceptorModalData\":{\"title\":\"确定离开？\",\"content\":\"订单尚未完成\","
                + "\"buttons\":[{\"text\":\"再看看\",\"operateWay\":\"redirect_inner\",\"operateContent\":\"https://pages.example/h5c/stay\"},"
                + "{\"text\":\"离开\",\"operateWay\":\"back\",\"operateContent\":\"left\"}]}}";
        H5CWebViewActivity.launch("h5c", first, "https://pages.example/h5c/second", config);
        ShadowActivity.IntentForResult started = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(4097, started.requestCode);
        H5CWebViewActivity second = org.robolectric.Robolectric.buildActivity(H5CWebViewActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        second.back(null);
        shadowOf(Looper.getMainLooper()).idle();
        clickDialog(second, R.id.btn_left);
        assertEquals("https://pages.example/h5c/stay", shadowOf(web(second)).getLastLoadedUrl());

        second.back(null);
        shadowOf(Looper.getMainLooper()).idle();
        clickDialog(second, R.id.btn_right);
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
        assertEquals("{\"operateContent\":\"left\"}", shadowOf(second).getResultIntent().getStringExtra("data"));
        assertEquals(null, got[0]);
        first.back(null);
        assertEquals("FC0000", got[0].code);
    }

    private static void clickDialog(H5CWebViewActivity page, int button) {
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("RetainDialogFragment");
        assertNotNull(dialog);
        View view = dialog.getDialog().findViewById(button);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
