/*
 * Runs the "face" route against the stub account and the stub face check. setUp gives the account
 * a name and identity number, grants the camera and turns animations off. Every route passes
 * through a FaceTransparentActivity, which then finishes and opens the webank guide page, answers
 * at once, or opens a web page, depending on the account's extra fields. Answers go into a shared
 * Result, and each test reads the code after a user action on the guide page or on a dialog over
 * it.
 */
package com.netease.epay.sdk.face;

import static com.netease.epay.sdk.EpayTests.await;
import static com.netease.epay.sdk.EpayTests.game;
import static com.netease.epay.sdk.EpayTests.next;
import static com.netease.epay.sdk.EpayTests.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.epay.sdk.EpayTests;
import com.netease.epay.sdk.base.ui.WebViewActivity;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.face.fragment.RetryFragment;
import com.netease.epay.sdk.face.ui.FaceBeginWebankActivity;
import com.netease.epay.sdk.face.ui.FaceTransparentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.epay.PayServer;
import stubs.face.FaceCheck;

@RunWith(RobolectricTestRunner.class)
public class FaceTest {
    private PayServer.Account account;
    /**
     * Collects the route's answers; last is null until one arrives and is reset by hand between
     * routes in the same test.
     */
    private final EpayTests.Result result = new EpayTests.Result();

    @Before
    public void setUp() throws Exception {
        account = signIn();
        account.realName = "张三丰";
        account.identityNo = "11010519491231002X";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // animations off, as the guide page's image carousel otherwise runs on without end
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
    }

    @After
    public void tearDown() {
        // livePerson is static, so it is restored after every test; otherwise the failing-liveness
        // case would leak into later tests.
        FaceCheck.livePerson = true;
    }

    /**
     * Routes and returns the guide page, after asserting that the transparent start page is
     * already finishing by the time the guide opens.
     */
    private FaceBeginWebankActivity guide(JSONObject params) throws Exception {
        ControllerRouter.route("face", game(), params, result::set);
        FaceTransparentActivity start = next(FaceTransparentActivity.class);
        FaceBeginWebankActivity guide = next(FaceBeginWebankActivity.class);
        assertTrue(start.isFinishing());
        return guide;
    }

    @Test
    public void webankGuideThenFaceCheckPasses() throws Exception {
        FaceBeginWebankActivity guide = guide(ControllerJsonBuilder.getFaceJson("promote_limit", null));
        // The account name 张三丰 is shown masked as **丰, keeping only its last character.
        assertTrue(((TextView) guide.findViewById(R.id.tvConfirmHint)).getText().toString().contains("**丰"));
        guide.findViewById(R.id.btnNext).performClick();
        await(() -> result.last != null);
        assertEquals("000000", result.code());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void failedLivenessOffersRetryAndCancel() throws Exception {
        FaceCheck.livePerson = false;
        FaceBeginWebankActivity guide = guide(ControllerJsonBuilder.getFaceJson("promote_limit", null));
        guide.findViewById(R.id.btnNext).performClick();
        // With livePerson false the check fails, and the guide shows a RetryFragment.
        await(() -> guide.getSupportFragmentManager().findFragmentByTag("RetryFragment") != null);
        ((RetryFragment) guide.getSupportFragmentManager().findFragmentByTag("RetryFragment")).getView()
                .findViewById(R.id.btn_twobtnmsg_dialog_right).performClick();
        // The right button retries, the check fails again, and the retry dialog is looked up once
        // more before its left button ends the route with FC0103.
        await(() -> guide.getSupportFragmentManager().findFragmentByTag("RetryFragment") != null);
        ((RetryFragment) guide.getSupportFragmentManager().findFragmentByTag("RetryFragment")).getView()
                .findViewById(R.id.btn_twobtnmsg_dialog_left).performClick();
        assertEquals("FC0103", result.code());
    }

    @Test
    public void guidePageEndings() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        FaceBeginWebankActivity guide = guide(ControllerJsonBuilder.getFaceJson("promote_limit", null));
        guide.findViewById(R.id.btnNext).performClick();
        // the camera is asked for (taken off the started activities, so that the next start is the page's)
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // The denial is delivered by calling the guide's result callback directly with its request
        // code, and the route ends with FC0102.
        guide.onRequestPermissionsResult(12, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("FC0102", result.code());

        // With isSupportChangeWay set, the last child of the title bar is clicked, and the route
        // ends with FC2603.
        guide = guide(new JSONObject().put("bizType", "promote_limit").put("isSupportChangeWay", true));
        ViewGroup bar = guide.findViewById(R.id.atb);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        assertEquals("FC2603", result.code());

        guide = guide(ControllerJsonBuilder.getFaceJson("promote_limit", null));
        // Back on the guide page ends the route with FC0000.
        guide.onBackPressed();
        assertEquals("FC0000", result.code());
    }

    @Test
    public void otherChannelStopsAndDegradedGoesToTheWebPage() throws Exception {
        // With faceChannel set to OTHER_SDK, the route answers 8004 on its own, with no user
        // action.
        account.extra.put("faceChannel", "OTHER_SDK");
        ControllerRouter.route("face", game(), ControllerJsonBuilder.getFaceJson("promote_limit", null), result::set);
        next(FaceTransparentActivity.class);
        await(() -> result.last != null);
        assertEquals("8004", result.code());

        // The result is cleared so that the code read below can only come from the second route.
        result.last = null;
        // faceDegraded sends the flow to a WebViewActivity, and backing out of it answers FC0000.
        account.extra.put("faceDegraded", true);
        ControllerRouter.route("face", game(), ControllerJsonBuilder.getFaceJson("promote_limit", null), result::set);
        next(FaceTransparentActivity.class);
        WebViewActivity web = next(WebViewActivity.class);
        web.onBackPressed();
        assertEquals("FC0000", result.code());
    }
}
