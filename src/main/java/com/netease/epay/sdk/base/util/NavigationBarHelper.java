/*
 * Returns early below API 27, where SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR does not exist.
 */
package com.netease.epay.sdk.base.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

/**
 * The system navigation bar under the SDK's light pages: white, with dark buttons (API 27+).
 */
public class NavigationBarHelper {

    public static void adjustNavigationBarColor(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            return;
        }
        activity.getWindow().setNavigationBarColor(Color.WHITE);
        View decor = activity.getWindow().getDecorView();
        // The flag is OR-ed into the current flags, so system UI flags already set are kept.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
