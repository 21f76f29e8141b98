package com.netease.ntunisdk.modules.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.base.BaseModules;
import com.netease.ntunisdk.modules.base.call.IModulesCall;
import com.netease.ntunisdk.modules.base.utils.LogModule;

import org.json.JSONObject;

/**
 * Stand-in for the SDK's "permission" module (outside code), with the one method that the other
 * modules call: requestPermission {permissionName (comma-separated), showDialog, firstText,
 * positiveText, negativeText, gotoSettingReason}. It asks the user first when showDialog is set,
 * asks the system for the permissions not yet granted, and answers through callback with result
 * (one code a permission in the asked order: 0 granted, -1 denied), respCode (0 when all are
 * granted, else 1) and resMsg. On a denial gotoSettingReason, when given, offers the app's settings.
 */
public class PermissionModule extends BaseModules {
    private static final String TAG = "UNISDK PermissionModule";
    private static final int REQUEST_CODE = 0x7E01;
    private String callType;
    private String source;
    private String[] asked;
    private String gotoSettingReason;

    public PermissionModule(Context context, IModulesCall iModulesCall) {
        super(context, iModulesCall);
    }

    @Override
    public String getModuleName() {
        return "permission";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String extendFunc(String callType, String source, String json, Object... params) {
        try {
            JSONObject request = new JSONObject(json);
            if (!"requestPermission".equals(request.optString("methodId"))) {
                return "";
            }
            this.callType = callType;
            this.source = source;
            asked = request.optString("permissionName").split(",");
            gotoSettingReason = request.optString("gotoSettingReason");
            String codes = codes();
            if (!codes.contains("-")) {
                reply(codes, "");
            } else if (!(context instanceof Activity)) {
                reply(codes, "no activity to ask from");
            } else if (request.optBoolean("showDialog")) {
                final Activity activity = (Activity) context;
                new AlertDialog.Builder(activity)
                        .setMessage(request.optString("firstText"))
                        .setPositiveButton(request.optString("positiveText", "OK"), (d, w) -> activity.requestPermissions(asked, REQUEST_CODE))
                        .setNegativeButton(request.optString("negativeText", "Cancel"), (d, w) -> reply(codes(), "cancelled"))
                        .setCancelable(false)
                        .show();
            } else {
                ((Activity) context).requestPermissions(asked, REQUEST_CODE);
            }
        } catch (Exception e) {
            LogModule.e(TAG, "requestPermission: " + e);
        }
        return "";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || asked == null) {
            return;
        }
        String codes = codes();
        reply(codes, "permission denied");
        if (codes.contains("-") && !TextUtils.isEmpty(gotoSettingReason)) {
            final Activity activity = (Activity) context;
            new AlertDialog.Builder(activity)
                    .setMessage(gotoSettingReason)
                    .setPositiveButton(android.R.string.ok, (d, w) -> activity.startActivity(new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null))))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /** The asked permissions' codes, comma-separated in the asked order. */
    private String codes() {
        StringBuilder codes = new StringBuilder();
        for (String permission : asked) {
            codes.append(codes.length() == 0 ? "" : ",").append(
                    context.checkPermission(permission, Process.myPid(), Process.myUid()));
        }
        return codes.toString();
    }

    private void reply(String codes, String deniedMsg) {
        boolean granted = !codes.contains("-");
        try {
            JSONObject reply = new JSONObject();
            reply.put("methodId", "requestPermission");
            reply.put("result", codes);
            reply.put("respCode", granted ? 0 : 1);
            reply.put("resMsg", granted ? "" : deniedMsg);
            asked = null;
            callback(callType, source, reply.toString());
        } catch (Exception e) {
            LogModule.e(TAG, "reply: " + e);
        }
    }
}
