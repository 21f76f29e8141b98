/*
 * A pass-through activity that shows nothing: it starts the package's launch intent when there is
 * one and always finishes inside onCreate.
 */
package com.netease.ntunisdk.kas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the keep-alive notification: brings the app's own task back to the front and
 * closes itself.
 */
public class ComebackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // NEW_TASK is needed to start from this activity into the app's task, and
            // RESET_TASK_IF_NEEDED lets an existing task be brought forward.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(launch);
        }
        finish();
    }
}
