/*
 * Checks OrbitSDKAndroidSupport. initOrbitJava reads device and app values and hands them to the
 * native side, whose record Orbit.state() shows as name=value lines, and it reports background
 * changes from the activity lifecycle. The second test drives the keep-alive calls into DaemonUtil
 * and DaemonService. It resets DaemonUtil's static fields by reflection before and after, so no
 * state carries over between tests.
 */
package com.netease.orbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.netease.ntunisdk.kas.DaemonService;
import com.netease.ntunisdk.kas.DaemonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;

import stubs.Orbit;

@RunWith(RobolectricTestRunner.class)
public class OrbitSDKAndroidSupportTest {

    @Test
    public void initGivesTheNativeSideRealValuesAndBackgroundChanges() throws Exception {
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = game.get();
        // Gives ANDROID_ID a known value so that getUdid can be matched exactly.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");

        // The second call must not run initOrbit again; the single getUdid entry checked below
        // proves it.
        OrbitSDKAndroidSupport.initOrbitJava(activity);
        OrbitSDKAndroidSupport.initOrbitJava(activity);

        String state = Orbit.state();
        assertTrue(state, state.contains("getOSVersion=" + Build.VERSION.RELEASE + "\n"));
        assertTrue(state, state.contains("getDeviceModel=" + Build.MODEL + "\n"));
        assertTrue(state, state.contains("getBundleName=" + activity.getPackageName() + "\n"));
        assertTrue(state, state.contains("getUdid=a1b2c3d4\n"));
        assertTrue(state, state.contains("getAppChannel=official\n"));
        // The device id and the trans id must both parse as UUIDs; UUID.fromString throws
        // otherwise.
        String deviceId = OrbitSDKAndroidSupport.getUnisdkDeviceId();
        UUID.fromString(deviceId);
        assertTrue(state, state.contains("getUnisdkDeviceId=" + deviceId + "\n"));
        String transId = OrbitSDKAndroidSupport.getTransId();
        UUID.fromString(transId);
        assertTrue(state, state.contains("getTransId=" + transId + "\n"));
        assertTrue(state, state.contains("getBaseVersion=1.0.0\n"));
        // initOrbit ran once: each getter was read once
        assertEquals(state.indexOf("getUdid="), state.lastIndexOf("getUdid="));

        // Stopping the only activity gives background=1, and restarting it gives background=0.
        game.pause().stop();
        assertTrue(Orbit.state().contains("background=1\n"));
        game.restart().resume();
        assertTrue(Orbit.state().contains("background=0\n"));

        // within a second the game opens its main screen, and the first one stops under it
        ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).setup();
        game.pause().stop();
        assertTrue(Orbit.state().contains("background=0\n"));
        main.pause().stop();
        assertTrue(Orbit.state().contains("background=1\n"));
    }

    @Test
    public void keepAlivePassThroughs() throws Exception {
        resetDaemonUtil(); // a fresh process: DaemonUtil not set up yet
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // The keep-alive calls reach the application through this static context.
            OrbitSDKAndroidSupport.context = activity;

            ShadowApplication app = shadowOf(activity.getApplication());
            // Sets up DaemonUtil and starts DaemonService; the started intent is then used to
            // build and start the service.
            OrbitSDKAndroidSupport.backgroundAliveImmediate();
            assertTrue(DaemonUtil.inited());
            Intent started = app.getNextStartedService();
            assertEquals(DaemonService.class.getName(), started.getComponent().getClassName());
            ServiceController<DaemonService> service =
                    Robolectric.buildService(DaemonService.class, started).create().startCommand(0, 1);

            // With a one-second idle timeout, two seconds of looper time stop the service.
            OrbitSDKAndroidSupport.setIdleTimeout(1);
            OrbitSDKAndroidSupport.startIdleTimer();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNotNull("the service stops when idle", app.getNextStoppedService());
            // Ending a freshly started timer cancels it, so no stop follows.
            OrbitSDKAndroidSupport.startIdleTimer();
            OrbitSDKAndroidSupport.endIdleTimer();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNull("an ended timer stops nothing", app.getNextStoppedService());
            service.destroy();

            // backgroundAlive(false) stops DaemonService.
            OrbitSDKAndroidSupport.backgroundAlive(false);
            assertEquals(DaemonService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        } finally {
            resetDaemonUtil();
        }
    }

    private static void resetDaemonUtil() throws Exception {
        // Sets the statics to null, and enable to false, as in a process where DaemonUtil was
        // never set up.
        for (String name : new String[]{"ctxRef", "mainHandler", "idleTimer", "enable"}) {
            Field f = DaemonUtil.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, "enable".equals(name) ? Boolean.FALSE : null);
        }
    }
}
