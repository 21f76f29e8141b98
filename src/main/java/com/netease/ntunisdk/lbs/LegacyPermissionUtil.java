/*
 * Two static helpers that answer permission questions on every API level.
 */
package com.netease.ntunisdk.lbs;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Process;

/**
 * Permission checks that also run below Android M, where the Context and Activity calls of M are
 * missing.
 */
public class LegacyPermissionUtil {

    public static int checkSelfPermission(Context ctx, String permission) {
        // Context.checkPermission with this process's pid and uid exists on every API level and
        // returns PERMISSION_GRANTED or PERMISSION_DENIED.
        return ctx.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // Below M the short-circuit returns false without calling the M-only Activity method.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
    }
}
