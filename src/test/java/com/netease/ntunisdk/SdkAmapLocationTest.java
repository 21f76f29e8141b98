/*
 * Each test makes a call through SdkMgr.extendFunc, feeds the plug-in an AMap answer with amap()
 * where the call needs one, and reads the reply with reply(), which matches on methodId. setUp
 * wires SdkMgr to a fresh LbsServer stub and queues every reply the listener gets; tearDown stops
 * the stub. Permission and the Android fix are set per test with grant() and androidFix(), so a
 * test that calls neither runs without permission or device location.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;

import stubs.LbsServer;

/**
 * The location plug-in's jobs, each from the game's call through SdkMgr to the reply that the
 * game's listener gets. The AMap service does not run under Robolectric, so its answer is handed
 * to the plug-in (its AMapLocationListener) as the AMap client would; Robolectric's location
 * manager is the device's Android location.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkAmapLocationTest {
    private static final String KEY = "LBS_AES_KEY_HERE";
    /**
     * Filled from the SDK listener and drained by reply(); a reply is removed once matched, so two
     * calls with one methodId get one reply each.
     */
    private final LinkedBlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
    private Activity activity;
    private SdkMgr mgr;
    private LbsServer lbs;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        lbs = new LbsServer(KEY);
        mgr = new SdkMgr();
        // The plug-in sends its LBS requests to the stub server's address.
        mgr.setPropStr("UNISDK_LBS_URL", lbs.url());
        // The game id reappears as gameid=g37 in every built request URL.
        mgr.setPropStr("JF_GAMEID", "g37");
        // Every reply the game would get is parsed and queued; a reply that is not JSON fails the
        // test from inside the listener.
        mgr.setExtendFuncListener(json -> {
            try {
                replies.add(new JSONObject(json));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        mgr.init(activity);
    }

    @After
    public void tearDown() {
        lbs.stop();
    }

    /**
     * Waits up to 15 s for a reply whose methodId matches, idling the main looper on each 20 ms
     * pass so that work posted there runs. Replies that do not match stay queued for later calls,
     * and on timeout the error lists what did arrive.
     */
    private JSONObject reply(String methodId) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject r : replies) {
                if (methodId.equals(r.optString("methodId"))) {
                    replies.remove(r);
                    return r;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no reply to " + methodId + "; got " + replies);
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The device's Android fix. */
    private void androidFix(double lat, double log) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(log);
        l.setAccuracy(25);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(l);
    }

    /** The AMap answer: a fix, or (lat 0) a failure. */
    private void amap(double lat, double log) throws Exception {
        AMapLocation loc = new AMapLocation("lbs");
        if (0 == lat) {
            loc.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_CONNECTION);
        } else {
            loc.setLatitude(lat);
            loc.setLongitude(log);
            loc.setAccuracy(30);
            loc.setAddress("West Lake");
        }
        Field plugin = SdkMgr.class.getDeclaredField("plugin");
        plugin.setAccessible(true);
        ((SdkAmapLocation) plugin.get(mgr)).onLocationChanged(loc);
    }

    @Test
    public void setApiKeyIsEchoed() throws Exception {
        mgr.extendFunc("{\"methodId\":\"setApiKey\",\"apiKey\":\"k1\"}");
        JSONObject r = reply("setApiKey");
        assertEquals(0, r.getInt("respCode"));
        assertEquals("k1", r.getString("apiKey"));
        assertEquals("amap_location", r.getString("channel"));
    }

    @Test
    public void lbsAuthorizationTellsGrantAndSystemSwitch() throws Exception {
        mgr.extendFunc("{\"methodId\":\"lbsAuthorization\"}");
        JSONObject r = reply("lbsAuthorization");
        // Before the permission is granted the plug-in reports no authorization.
        assertFalse(r.getBoolean("result"));
        assertEquals(0, r.getInt("isLBSAuthorization"));

        grant();
        // The Android fix is fed here for its side effect of enabling the GPS provider.
        androidFix(30.25, 120.16);
        mgr.extendFunc("{\"methodId\":\"lbsAuthorization\"}");
        r = reply("lbsAuthorization");
        assertTrue(r.getBoolean("result"));
        assertEquals(1, r.getInt("isLBSAuthorization"));
        assertTrue(r.getBoolean("isSystemLocationEnabled"));
    }

    @Test
    public void gotoLocationSettingStartsTheSettingsOr999() throws Exception {
        // No activity resolves the location settings intent yet, so the call answers 999.
        mgr.extendFunc("{\"methodId\":\"gotoLocationSetting\"}");
        assertEquals(999, reply("gotoLocationSetting").getInt("respCode"));

        Intent settings = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "LocationSettings";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(settings, info);
        // init runs again after a handler for LOCATION_SOURCE_SETTINGS is registered; the next
        // call then answers 0 and starts that intent.
        mgr.init(activity);
        mgr.extendFunc("{\"methodId\":\"gotoLocationSetting\"}");
        assertEquals(0, reply("gotoLocationSetting").getInt("respCode"));
        assertEquals(settings.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void getLocationGivesTheBestValidFix() throws Exception {
        grant();
        androidFix(30.25, 120.16);
        mgr.extendFunc("{\"methodId\":\"getLocation\"}");
        // The AMap answer comes after the call, as the client would deliver it. The reply takes
        // lat and address from AMap (30.26, West Lake) and nests the Android fix (30.25) under
        // android.
        amap(30.26, 120.17);
        JSONObject loc = reply("getLocation").getJSONObject("location");
        assertEquals(30.26, loc.getDouble("lat"), 1e-9);
        assertEquals("West Lake", loc.getString("addr"));
        assertEquals(30.25, loc.getJSONObject("android").getDouble("lat"), 1e-9);

        // AMap fails: the Android fix answers
        mgr.extendFunc("{\"methodId\":\"getLocation\"}");
        amap(0, 0);
        loc = reply("getLocation").getJSONObject("location");
        // 120.16 and accuracy 25 are the values androidFix set, not any AMap value.
        assertEquals(120.16, loc.getDouble("log"), 1e-9);
        assertEquals(25, loc.getDouble("accuracy"), 1e-9);
    }

    @Test
    public void getLocationWithoutValidFixGives1000AfterTheRecheck() throws Exception {
        grant();
        // No Android fix is seeded, so with AMap failing there is no valid fix at all and the
        // reply is 1000 without a location.
        mgr.extendFunc("{\"methodId\":\"getLocation\"}");
        amap(0, 0);
        JSONObject r = reply("getLocation");
        assertEquals(1000, r.getInt("respCode"));
        assertFalse(r.has("location"));
    }

    /**
     * Reports a role's position to the stub server. The role id goes in as USERINFO_UID and the
     * token is made from it; extra is spliced in as further JSON fields and so must start with a
     * comma.
     */
    private JSONObject nearby(String role, double lat, double log, String extra) throws Exception {
        mgr.setPropStr("USERINFO_UID", role);
        mgr.extendFunc("{\"methodId\":\"getNearby\",\"token\":\"t-" + role + "\"" + extra + "}");
        amap(lat, log);
        return reply("getNearby");
    }

    @Test
    public void getNearbyAnswersTheReportedPlayersWithDistances() throws Exception {
        grant();
        nearby("r1", 30.2500, 120.1600, "");
        nearby("r2", 30.2600, 120.1600, "");
        JSONArray results = nearby("r3", 30.2510, 120.1600, "").getJSONArray("results");
        assertEquals(2, results.length());
        assertEquals("r1", results.getJSONObject(0).getJSONObject("user").getString("roleid"));
        // r1 at 30.2500 and r3 at 30.2510 are 0.001° of latitude apart, about 111 m; r2 at 30.2600
        // is 0.009° away, about 1001 m, and comes second.
        assertEquals(111, results.getJSONObject(0).getDouble("distance"), 2);
        assertEquals("r2", results.getJSONObject(1).getJSONObject("user").getString("roleid"));
        assertEquals(1001, results.getJSONObject(1).getDouble("distance"), 5);

        // paged and bounded by the query values
        results = nearby("r3", 30.2510, 120.1600, ",\"limit\":1,\"distance\":500").getJSONArray("results");
        // With limit 1 and a 500 m radius, only r1 at about 111 m can be returned.
        assertEquals(1, results.length());

        // encrypted coordinates both ways
        mgr.setFeature("ENABLE_LOCATION_ENCRYPT", true);
        results = nearby("r3", 30.2510, 120.1600, "").getJSONArray("results");
        JSONObject first = results.getJSONObject(0).getJSONObject("location");
        // The reply carries plain coordinates with no encrypted_lat_log field and an unchanged
        // distance, so the encryption is undone before the game sees it.
        assertEquals(30.25, first.getDouble("lat"), 1e-9);
        assertFalse(first.has("encrypted_lat_log"));
        assertEquals(111, results.getJSONObject(0).getDouble("distance"), 2);
    }

    @Test
    public void getNearbyWithoutTokenHoldsOnlyTheMethodId() throws Exception {
        grant();
        mgr.extendFunc("{\"methodId\":\"getNearby\"}");
        amap(30.25, 120.16);
        JSONObject r = reply("getNearby");
        // channel is dropped before the comparison because every reply carries it; without a token
        // nothing else is added.
        r.remove("channel");
        assertEquals("{\"methodId\":\"getNearby\"}", r.toString());
    }

    @Test
    public void reqInfoGivesThePayloadAndUrlWithoutCall() throws Exception {
        grant();
        String url = lbs.url();
        // The stub is stopped before the calls, so these replies must be built without any server
        // request.
        lbs.stop();
        mgr.setPropStr("USERINFO_UID", "r9");
        mgr.extendFunc("{\"methodId\":\"getNearbyReqInfo\"}");
        amap(30.25, 120.16);
        JSONObject r = reply("getNearbyReqInfo");
        assertEquals("r9", r.getJSONObject("user").getString("roleid"));
        assertTrue(r.has("wifi"));
        // The URL is the server address plus a path and a query of gameid, lat and log in name
        // order.
        assertEquals(url + "v1/neighbor?gameid=g37&lat=30.25&log=120.16", r.getString("reqUrl"));

        // A distance field in the call is added to the query of the getReqInfo URL, sorting first.
        mgr.extendFunc("{\"methodId\":\"getReqInfo\",\"distance\":300}");
        amap(30.25, 120.16);
        assertEquals(url + "v1/xxxxxx?distance=300&gameid=g37&lat=30.25&log=120.16",
                reply("getReqInfo").getString("reqUrl"));
    }

    @Test
    public void otherLbsMethodsAndWeatherReachTheServer() throws Exception {
        grant();
        // r1 reports first, so the friends request from r2 at 30.2510 has a neighbour about 111 m
        // away.
        nearby("r1", 30.2500, 120.1600, "");
        mgr.setPropStr("USERINFO_UID", "r2");
        mgr.extendFunc("{\"methodId\":\"lbsCommonReq\",\"tag\":\"lbs\",\"serverName\":\"friends\"}");
        amap(30.2510, 120.16);
        // lbsCommonReq answers under the serverName it was given, here friends, not under its own
        // methodId.
        JSONObject r = reply("friends");
        assertEquals("friends", r.getString("method"));
        assertEquals(111, r.getJSONArray("results").getJSONObject(0).getDouble("distance"), 2);

        mgr.extendFunc("{\"methodId\":\"weather\"}");
        amap(30.2510, 120.16);
        r = reply("weather");
        assertEquals("weather", r.getString("method"));
        assertEquals(2, r.getJSONArray("results").length());
    }

    @Test
    public void permissionIsAskedAndItsResultAnswersThePendingCall() throws Exception {
        // No permission is granted at the start, so the call makes the plug-in ask for it.
        androidFix(30.25, 120.16);
        mgr.extendFunc("{\"methodId\":\"getLocation\"}");
        ShadowActivity.PermissionsRequest req = null;
        // Polls for up to 5 s, idling the main looper each time, until the permission request
        // shows up.
        for (long end = System.currentTimeMillis() + 5000; null == req && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            req = shadowOf(activity).getLastRequestedPermission();
            Thread.sleep(20);
        }
        assertEquals(20651, req.requestCode);

        grant();
        // Passing back the request's own code and permissions answers the getLocation call that
        // was waiting on it; the AMap fix then produces its reply.
        mgr.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        amap(30.26, 120.17);
        assertEquals(30.26, reply("getLocation").getJSONObject("location").getDouble("lat"), 1e-9);
    }

    @Test
    public void callsInBackgroundAreDroppedUntilResume() throws Exception {
        grant();
        // sdkOnStop puts the plug-in in the background; the call made there gets no reply even
        // after 300 ms and an idle.
        mgr.sdkOnStop();
        mgr.extendFunc("{\"methodId\":\"getLocation\"}");
        amap(30.26, 120.17);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(replies.poll());

        mgr.sdkOnResume();
        mgr.extendFunc("{\"methodId\":\"getLocation\"}");
        amap(30.26, 120.17);
        assertEquals(0, reply("getLocation").getInt("respCode"));
    }
}
