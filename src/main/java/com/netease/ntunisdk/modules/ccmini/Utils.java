/*
 * Helpers for the module's permission flow: a runtime permission check, resource lookup by name in
 * the app's own package, and a confirmation dialog shown before the system permission request.
 */
package com.netease.ntunisdk.modules.ccmini;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.base.utils.LogModule;

public class Utils {
    private static final String TAG = "UNISDK CCMiniModuleUtils";

    static boolean checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * getIdentifier returns 0 when no resource matches, and getResStr then fails because getString
     * throws on that id.
     */
    public static int getResId(Context context, String resName, String type) {
        return context.getResources().getIdentifier(resName, type, context.getPackageName());
    }

    public static String getResStr(Context context, String resName, String type) {
        return context.getResources().getString(getResId(context, resName, type));
    }

    static void requestPermissionTips(Context context, String permissionTips, DialogInterface.OnClickListener listenerSure, DialogInterface.OnClickListener listenerCancel) {
        LogModule.d(TAG, "needTipsDialog, tips:" + permissionTips);
        // A null or empty permissionTips falls back to the packaged message resource.
        String tips = TextUtils.isEmpty(permissionTips) ?
                getResStr(context, "ngmodules_ccmini_need_recordaudio_permission", "string")
                : permissionTips;

        // Button labels come from string resources found by name; the caller's listeners decide
        // what happens on each click.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog = builder.setMessage(tips)
                .setPositiveButton(getResId(context, "ngmodules_ccmini_permission_sure", "string"), listenerSure)
                .setNegativeButton(getResId(context, "ngmodules_ccmini_permission_cancel", "string"), listenerCancel)
                .create();
        dialog.show();
    }

}
