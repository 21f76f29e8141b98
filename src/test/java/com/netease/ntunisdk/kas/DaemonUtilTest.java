/*
 * Checks the daemon that keeps the game process alive: DaemonUtil decides when to start or stop
 * DaemonService, and the service shows the foreground notification and can play background audio.
 * Because DaemonUtil holds static state, each test first resets it by reflection and builds a new
 * game activity. The service is never run by the system here, so runStartedService takes the start
 * request DaemonUtil sent and runs the service from it. Delays and the idle timer are driven by
 * advancing the main looper's clock with idle().
 */
package com.netease.ntunisdk.kas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DaemonUtilTest {
    private ActivityController<Activity> game;
    private ShadowApplication app;

    /** DaemonUtil keeps process-wide state; each test starts as a fresh process would. */
    @Before
    public void freshProcess() throws Exception {
        // Every static non-final field is set to its type's default: 0 for int, false for boolean,
        // null otherwise.
        for (Field f : DaemonUtil.class.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                f.setAccessible(true);
                Class<?> t = f.getType();
                f.set(null, t == int.class ? 0 : t == boolean.class ? false : null);
            }
        }
        set("layerCnt", 1);
        set("isFirstLifecycle", true);
        game = Robolectric.buildActivity(Activity.class).setup();
        app = shadowOf(game.get().getApplication());
    }

    private static void set(String name, Object value) throws Exception {
        Field f = DaemonUtil.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Advances the main looper's clock, running delayed posts that fall due in that time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Takes the next started-service intent, checks that it targets DaemonService, and creates and
     * starts the service from it as the system would.
     */
    private ServiceController<DaemonService> runStartedService() {
        Intent started = app.getNextStartedService();
        assertNotNull("service started", started);
        assertEquals(DaemonService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(DaemonService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void lifecycleModeRunsTheServiceInBackgroundOnly() {
        assertTrue(DaemonUtil.init(game.get()));
        game.pause().stop();
        idle(100);
        // 100 ms after the game goes to the background nothing has started; by 300 ms the service
        // has.
        assertNull("first start waits 200 ms", app.peekNextStartedService());
        idle(200);
        DaemonService service = runStartedService().get();

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Game SDK Modules is running", shadowOf(n).getContentTitle().toString());
        assertEquals("Keeping the game alive in the background", shadowOf(n).getContentText().toString());
        assertTrue(DaemonUtil.serviceReady);

        // Coming back to the foreground stops the service.
        game.restart().resume();
        assertEquals(DaemonService.class.getName(), app.getNextStoppedService().getComponent().getClassName());

        // The message set here becomes the notification text the next time the service starts in
        // the background.
        DaemonUtil.setForegroundMessage("Match continues");
        game.pause().stop();
        idle(1000);
        n = shadowOf(runStartedService().get()).getLastForegroundNotification();
        assertEquals("Match continues", shadowOf(n).getContentText().toString());
    }

    @Test
    public void disabledByMetaDataOrWithoutActivity() throws Exception {
        // An Application context is refused, and so is an Activity once the kas_data_sync
        // meta-data is 0; inited stays false both times.
        assertFalse(DaemonUtil.init(game.get().getApplication()));
        assertFalse(DaemonUtil.inited());
        shadowOf(game.get().getPackageManager()).getInternalMutablePackageInfo(game.get().getPackageName())
                .applicationInfo.metaData.putInt("kas_data_sync", 0);
        assertFalse(DaemonUtil.init(game.get()));
        assertFalse(DaemonUtil.inited());
    }

    @Test
    public void immediateModeControlsAndBackgroundAudio() throws Exception {
        // Gives every media source a 500 ms duration so that the shadow player can prepare and
        // play it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Background audio is switched on before init, so the started service creates its looping
        // player.
        DaemonUtil.setBackgroundAudioOn(true);
        assertTrue(DaemonUtil.init(game.get(), DaemonUtil.MODE_IMMEDIATE));
        ServiceController<DaemonService> sc = runStartedService();
        Field f = DaemonService.class.getDeclaredField("mMediaPlayer");
        f.setAccessible(true);
        MediaPlayer player = (MediaPlayer) f.get(sc.get());
        assertNotNull("orbit plays", player);
        assertTrue(player.isLooping());
        assertTrue(player.isPlaying());

        // disable stops the service; destroying it then releases the player and clears
        // serviceReady.
        DaemonUtil.disable();
        assertNotNull(app.getNextStoppedService());
        sc.destroy();
        assertNull(f.get(sc.get()));
        assertFalse(DaemonUtil.serviceReady);

        DaemonUtil.stop(game.get());
        assertNotNull(app.getNextStoppedService());
        DaemonUtil.start(game.get());
        assertNotNull(app.getNextStartedService());
    }

    @Test
    public void idleTimerStopsTheReadyServiceUnlessEnded() {
        assertTrue(DaemonUtil.init(game.get(), DaemonUtil.MODE_IMMEDIATE));
        // With a timeout of 2, the service is still running after 1.7 s of idle time and has been
        // stopped by 3.2 s.
        DaemonUtil.setIdleTimeout(2);
        DaemonUtil.startIdleTimer();
        ServiceController<DaemonService> sc = runStartedService();
        idle(700);
        idle(1000);
        assertNull("not yet idle", app.getNextStoppedService());
        idle(1500);
        assertNotNull("stopped when idle", app.getNextStoppedService());

        DaemonUtil.startIdleTimer();
        idle(1000);
        DaemonUtil.endIdleTimer();
        idle(3000);
        assertNull("ended timer does nothing", app.getNextStoppedService());

        sc.destroy();
        // The timer is started and ended while no service runs; a service started afterwards must
        // not be stopped by it.
        DaemonUtil.startIdleTimer();
        DaemonUtil.endIdleTimer();
        DaemonUtil.start(game.get());
        runStartedService();
        idle(4000);
        assertNull("a timer ended before the service was ready does nothing", app.getNextStoppedService());
    }

    @Test
    public void stopSelfActionAndTimeout() {
        // ACTION_STOP_SELF makes the service stop itself as soon as it handles the command.
        ServiceController<DaemonService> sc = Robolectric.buildService(DaemonService.class,
                new Intent(DaemonUtil.ACTION_STOP_SELF)).create().startCommand(0, 1);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());

        sc = Robolectric.buildService(DaemonService.class, new Intent()).create().startCommand(0, 2);
        assertFalse(shadowOf(sc.get()).isStoppedBySelf());
        // The timeout callback stops a running service and records the time in the kas_timeout
        // preferences.
        sc.get().onTimeout(2, 1);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertTrue(sc.get().getSharedPreferences("kas_timeout", 0).getLong("last_timestamp", 0) > 0);
    }
}
