/*
 * Launches WebViewActivity from a game activity through its static launch methods and builds the
 * page from the intent they start. The tests then check what the page loads and shows, what it
 * reports, and which code it passes to Constants.EXIT_CALLBACK when it closes. setUp swaps in a
 * callback that records the code in exitCode, and tearDown restores the callback saved when the
 * test instance was made, so the static is left as other tests expect.
 */
package com.netease.epay.sdk.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.netease.epay.sdk.Constants;
import com.netease.epay.sdk.base0.R;
import com.netease.epay.sdk.datac.DataPointCaches;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * This is captured when the test instance is created, before setUp replaces the static.
     */
    private final Constants.IExitCallback sdkExit = Constants.EXIT_CALLBACK;
    private Activity game;
    private String exitCode;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Constants.EXIT_CALLBACK = (code, msg) -> exitCode = code;
    }

    @After
    public void tearDown() {
        Constants.EXIT_CALLBACK = sdkExit;
    }

    private ActivityController<WebViewActivity> open() {
        // launch only starts an intent, so the page is built here from it. Idling lets its
        // fragment transaction commit.
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static WebView webView(WebViewActivity page) {
        return page.findViewById(R.id.webview);
    }

    @Test
    public void launchVariantsShowThePageInTheWebFragment() {
        WebViewActivity.launch(game, "https://pay.example/help", null, true, "帮助", false, "https://pay.example/faq");
        WebViewActivity page = open().get();
        assertTrue(page.getCurrentFragment() instanceof WebViewFragment);
        assertEquals("https://pay.example/help", shadowOf(webView(page)).getLastLoadedUrl());
        assertEquals("帮助", ((TextView) page.findViewById(R.id.tv_web_title)).getText().toString());

        // The form HTML is loaded as data with a base URL rather than as a URL.
        WebViewActivity.launchForFormData(game, "<form action='https://bank.example'></form>", "网银", null);
        page = open().get();
        assertEquals("<form action='https://bank.example'></form>", shadowOf(webView(page)).getLastLoadDataWithBaseURL().data);
        page.finish();
        // Finishing the form page sets RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void emptyUrlShowsTheErrorMessageAndReportsIt() {
        WebViewActivity.launch(game, "");
        WebViewActivity page = open().get();
        // An empty URL gives no web fragment. Instead it shows an OnlyMessageFragment tagged
        // error_url and records a watch point with -310010.
        assertNull(page.getCurrentFragment());
        OnlyMessageFragment msg = (OnlyMessageFragment) page.getSupportFragmentManager().findFragmentByTag("error_url");
        assertEquals(page.getString(R.string.epaysdk_webview_error_url),
                ((TextView) msg.requireView().findViewById(R.id.tv_msg)).getText().toString());
        assertTrue(DataPointCaches.getPoints().stream().anyMatch(p -> p.startsWith("watch:WebViewOpenEmptyUrl|-310010|")));
        msg.requireView().findViewById(R.id.btn_ok).performClick();
        // The fragment's OK button finishes the page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void degradeAndQuitExtrasExitWithTheirCodes() {
        // The degrade parameter in the URL makes back exit with FC0000.
        WebViewActivity.launch(game, "https://pay.example/?epaySdkDegrade=1");
        open().get().onBackPressed();
        assertEquals("FC0000", exitCode);
        exitCode = null;
        WebViewActivity.launch(game, "https://pay.example/?epaySdkDegrade=1");
        // The same exit happens after recreate, because the parameter comes from the URL in the
        // intent.
        open().recreate().get().onBackPressed();
        assertEquals("FC0000", exitCode);

        exitCode = null;
        WebViewActivity.launch(game, "https://pay.example/page");
        ActivityController<WebViewActivity> page = open();
        // These extras are added after the page is created and take effect on destroy: the quit
        // flag exits with the page's error code, -2. The key names are used exactly as spelled.
        page.get().getIntent().putExtra("epaysdk_quit_after_close_flag", true)
                .putExtra("epaysdk_webivew_page_errorCode", "-2").putExtra("epaysdk_webivew_page_errorDesc", "net::ERR");
        page.pause().stop().destroy();
        assertEquals("-2", exitCode);

        WebViewActivity.launch(game, "https://pay.example/page");
        page = open();
        // A shutdown code extra makes destroy exit with that code.
        page.get().getIntent().putExtra("epaysdk_shutdown_after_web_page_code", "FC1906");
        page.pause().stop().destroy();
        assertEquals("FC1906", exitCode);
    }
}
