/*
 * Starts pages: an agreement in WebViewActivity under a title, or any activity class with optional
 * extras.
 */
package com.netease.epay.sdk.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netease.epay.sdk.base.ui.WebViewActivity;

public class JumpUtil {

    /** An agreement page, titled. */
    public static void gotoServePact(Context context, String title, String url) {
        WebViewActivity.launch(context, url, null, true, title, false, null);
    }

    public static void go2Activity(Context context, Class<?> activity, Bundle extras) {
        Intent intent = new Intent(context, activity);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Starting an activity from a context that is not an activity, such as the application,
        // requires a new task, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
