package com.netease.ntunisdk.kas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DaemonUtilTest {

    @Test
    public void lifecycleModeStartsServiceInBackgroundAndStopsItInFront() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        assertTrue(DaemonUtil.init(activity));
        ShadowApplication app = shadowOf(activity.getApplication());

        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent started = app.getNextStartedService();
        assertNotNull(started);
        assertEquals(DaemonService.class.getName(), started.getComponent().getClassName());

        Notification n = DaemonUtil.buildForegroundNotification(activity);
        assertEquals("Game SDK Modules is running", shadowOf(n).getContentTitle().toString());

        controller.start();
        Intent stopped = app.getNextStoppedService();
        assertNotNull(stopped);
    }
}
