/*
 * Robolectric tests with native graphics for ScreenShotUtil: an 800x1280 screen is captured with
 * the current activity and its dialog window drawn over it, scaled down and saved as JPEG. A
 * capture from a worker thread gives up and returns null, and none is made for a finishing or
 * destroyed activity. Lifecycle supplies the current activity and UnitraceWindow the extra
 * windows.
 */
package com.netease.androidcrashhandler.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.netease.androidcrashhandler.thirdparty.lifecycle.Lifecycle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class ScreenShotUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a set-up activity whose content is one colour, then drains the main looper so layout
     * and drawing are done before a test inspects it.
     */
    private static ActivityController<Activity> show(int color) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        View content = new View(controller.get());
        content.setBackgroundColor(color);
        controller.get().setContentView(content);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void screenshotOfResumedActivityWithItsDialogDrawnOver() throws Exception {
        // A red activity registered first lets the test check that the later blue one, not this
        // one, is captured.
        Lifecycle.getInstence().init(show(Color.RED).get());
        // Resumed after registration, so Lifecycle makes it the current activity.
        Activity game = show(Color.BLUE).get();
        Dialog dialog = new Dialog(game);
        View green = new View(game);
        green.setBackgroundColor(Color.GREEN);
        dialog.setContentView(green);
        // Small enough that the bottom-left corner sampled below still shows the activity's blue.
        dialog.getWindow().setLayout(200, 200);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        View dialogDecor = dialog.getWindow().getDecorView();
        assertTrue(UnitraceWindow.getViews().contains(dialogDecor));
        // The views and params lists stay parallel, one entry per tracked window.
        assertEquals(UnitraceWindow.getViews().size(), UnitraceWindow.getParams().size());
        assertEquals(Collections.singletonList(dialogDecor), ScreenShotUtil.getFloatWindowViewByToken(game));

        File file = new File(tmp.getRoot(), "shot");
        ScreenShotUtil.getInstance().takeScreenshot(file.getPath());
        byte[] jpeg = Files.readAllBytes(file.toPath());
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // 800x1280 scaled to at most 720 px.
        assertEquals(450, shot.getWidth());
        assertEquals(720, shot.getHeight());
        // Shot pixel (10, 700) maps to about (18, 1244) on screen, near the bottom-left and
        // outside the dialog.
        int corner = shot.getPixel(10, 700);
        assertTrue(Color.blue(corner) > 200 && Color.red(corner) < 60);
        // The dialog's content, where it lies on the screen, scaled like the shot.
        int[] at = new int[2];
        green.getLocationOnScreen(at);
        int centre = shot.getPixel((at[0] + green.getWidth() / 2) * 450 / 800, (at[1] + green.getHeight() / 2) * 450 / 800);
        assertTrue(Color.green(centre) > 200 && Color.red(centre) < 60 && Color.blue(centre) < 60);

        // From a worker thread the dialog is drawn by a task on the main thread, which does not
        // run it before the capture gives up.
        byte[][] late = {new byte[0]};
        // The one-element array lets the lambda hand its result back; it starts non-null so
        // assertNull shows the capture returned null.
        Thread worker = new Thread(() -> late[0] = ScreenShotUtil.getInstance().takeScreenshot());
        worker.start();
        worker.join();
        assertNull(late[0]);
        // The screen turns, so the next capture makes bitmaps of the new size.
        View root = game.getWindow().getDecorView();
        // Swapping height and width lays the root out as if the screen were turned to 1280x800.
        root.layout(0, 0, root.getHeight(), root.getWidth());
        ScreenShotUtil.getInstance().takeScreenshot();
        // The first capture's draw runs at last, on a bitmap that is still its own.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noScreenshotOfFinishingOrDestroyedActivity() {
        // Lifecycle is pointed straight at this activity, so only its own state decides the
        // result.
        ActivityController<Activity> controller = show(Color.BLUE);
        Lifecycle.getInstence().init(controller.get());
        File file = new File(tmp.getRoot(), "shot");

        controller.get().finish();
        // finish alone already makes the capture return null, before any lifecycle callback has
        // run.
        assertNull(ScreenShotUtil.getInstance().takeScreenshot());
        controller.pause().stop().destroy();
        assertNull(Lifecycle.getInstence().getCurrentActivity());
        // The file variant writes nothing when there is no activity to capture.
        ScreenShotUtil.getInstance().takeScreenshot(file.getPath());
        assertFalse(file.exists());
    }
}
