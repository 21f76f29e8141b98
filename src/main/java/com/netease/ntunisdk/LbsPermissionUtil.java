/*
 * Records the reply JSON under the request code before asking, then asks on the UI thread, through
 * the tips dialog when both props allow it. When the result comes, SdkMgr takes the JSON out by
 * the same code and passes it to the plug-in. Codes not recorded here return null and are left
 * alone.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the user for location permissions. When the game turned on the SDK's tips
 * (ENABLE_UNISDK_PERMISSION_TIPS = 1), a dialog with its text (UNISDK_LBS_PERMISSION_TIPS) comes
 * first. The result, which the game's activity passes to SdkMgr, goes back to the channel as
 * {"channel", "methodId":"requestPermission", "requestCode"}.
 */
public class LbsPermissionUtil {
    /**
     * Guarded by its own lock, because requests and results may come on different threads.
     */
    private static final Map<Integer, String> sPending = new HashMap<>();

    public static void toReqPermissionWithPermissionKit(String channel, final Activity activity, final int requestCode,
                                                        final String[] perms) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("channel", channel);
        result.put("methodId", "requestPermission");
        result.put("requestCode", requestCode);
        synchronized (sPending) {
            // The entry is stored before the request, so the result always finds it. A second
            // request with the same code replaces the first one's entry.
            sPending.put(requestCode, result.toString());
        }
        final String tips = SdkMgr.getInst().getPropStr("UNISDK_LBS_PERMISSION_TIPS");
        // Tips show only when the switch is exactly "1" and the text is not empty.
        final boolean showTips = "1".equals(SdkMgr.getInst().getPropStr("ENABLE_UNISDK_PERMISSION_TIPS"))
                && !TextUtils.isEmpty(tips);
        // The dialog has to be shown on the main thread, and the caller may be on any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!showTips) {
                    activity.requestPermissions(perms, requestCode);
                    return;
                }
                // The dialog is not cancelable, so OK is the only way out, and the permission
                // request always follows it.
                new AlertDialog.Builder(activity).setMessage(tips).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.requestPermissions(perms, requestCode);
                            }
                        }).show();
            }
        });
    }

    /** The JSON to hand back for a request made here, or null for a request of another part. */
    public static String onRequestPermissionsResult(int requestCode) {
        synchronized (sPending) {
            // remove makes each entry answer once; a repeated result for the same code gets null.
            return sPending.remove(requestCode);
        }
    }
}
