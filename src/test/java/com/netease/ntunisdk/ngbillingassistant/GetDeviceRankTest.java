/*
 * Sends GetDeviceRank through SdkMgr.extendFunc and checks the reply delivered to the extend-func
 * listener against ranks that RankServer serves by device model. rank() idles the main looper
 * between short polls of the reply queue, so replies posted to the main looper are delivered while
 * the test waits. The tests cover success with the stored property, the signing key, and failures
 * for an unknown model, no server and a broken answer.
 */
package com.netease.ntunisdk.ngbillingassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.RankServer;

/** "getDeviceRank" from the game's call through SdkMgr to the rank stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class GetDeviceRankTest {
    /**
     * Robolectric reports the device model as "robolectric", so only this entry matches.
     */
    private static final Map<String, String> RANKS = Collections.singletonMap("robolectric", "{\"level\":\"high\",\"score\":88}");
    private final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private SdkMgr mgr;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mgr = new SdkMgr();
        mgr.setExtendFuncListener(replies::add);
        mgr.init(activity);
    }

    private JSONObject rank() throws Exception {
        mgr.extendFunc("{\"methodId\":\"GetDeviceRank\"}");
        // Waits at most 20 s, idling the looper between 20 ms polls, and returns the first reply.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String r = replies.poll(20, TimeUnit.MILLISECONDS);
            if (null != r) {
                return new JSONObject(r);
            }
        }
        throw new AssertionError("no reply");
    }

    @Test
    public void rankComesBackAndIsKept() throws Exception {
        RankServer.serve(RANKS, null);
        JSONObject r = rank();
        assertEquals("getDeviceRank", r.getString("methodId"));
        assertEquals("ngbilling_assistant", r.getString("channel"));
        assertEquals(0, r.getInt("errorCode"));
        assertEquals("robolectric", r.getString("device_model"));
        assertEquals(88, r.getJSONObject("rank").getInt("score"));
        // A successful rank is also kept as the UNISDK_DEVICE_RANK property, in its JSON text.
        assertEquals(r.getJSONObject("rank").toString(), mgr.getPropStr("UNISDK_DEVICE_RANK"));
    }

    @Test
    public void requestIsSignedWithTheClientKey() throws Exception {
        // With a key required by the server, a request made before JF_LOG_KEY is set gets 401.
        // Once the key is set it succeeds, and still succeeds with
        // FEATURE_HAS_INTERFACE_PROTECTION on.
        RankServer.serve(RANKS, "log-key");
        assertEquals(401, rank().getInt("errorCode"));

        mgr.setPropStr("JF_LOG_KEY", "log-key");
        assertEquals(0, rank().getInt("errorCode"));
        mgr.setFeature("FEATURE_HAS_INTERFACE_PROTECTION", true);
        assertEquals(0, rank().getInt("errorCode"));
    }

    @Test
    public void unknownModelEmptyOrBrokenAnswerIsAnError() throws Exception {
        // No entry for this model gives errorCode 404, no rank key and no stored property.
        RankServer.serve(Collections.singletonMap("other", "{}"), null);
        JSONObject r = rank();
        assertEquals(404, r.getInt("errorCode"));
        assertFalse(r.has("rank"));
        assertNull(mgr.getPropStr("UNISDK_DEVICE_RANK"));

        // With no server answering, the reply has errorCode 1 and errorMsg "request failed!"; an
        // answer that is not valid JSON also ends as errorCode 1.
        RankServer.stop();
        r = rank();
        assertEquals(1, r.getInt("errorCode"));
        assertEquals("request failed!", r.getString("errorMsg"));

        RankServer.serve(Collections.singletonMap("robolectric", "{\"level\""), null);
        assertEquals(1, rank().getInt("errorCode"));
    }
}
