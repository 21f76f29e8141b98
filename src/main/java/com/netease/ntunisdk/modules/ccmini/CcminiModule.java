/*
 * Exposes a voice engine as a module driven by JSON commands: extendFunc reads methodId and
 * starts, closes or controls the engine, or asks for the record-audio permission, then returns the
 * request JSON with respCode and respMsg added. A successful start saves callType and source and
 * schedules a timer that, after 1 s and then every 5 s, runs HandleNotify to drain queued engine
 * messages and deliver each as a getMessage callback to that saved target. requestPermission saves
 * a separate target, so a system permission result arriving later in onRequestPermissionsResult
 * reaches the caller that asked. Close cancels the timer, and a later start creates a fresh one.
 */
package com.netease.ntunisdk.modules.ccmini;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.netease.cc.voice.CCVoiceEngine;
import com.netease.cc.voice.JNIRetObject;
import com.netease.ntunisdk.modules.base.BaseModules;
import com.netease.ntunisdk.modules.base.call.IModulesCall;
import com.netease.ntunisdk.modules.base.utils.LogModule;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CcminiModule extends BaseModules {
    private static final String MODULE = "ccmini";
    private static final String VERSION = "1.0.2";
    private static final String TAG = "UNISDK CCMiniModule";
    private static final int REQUEST_PERMISSION_CODE = 999111;
    private String callType;
    private String source;
    private String permissionCallType;
    private String permissionSource;
    private Timer timer;
    private static final int NGMODULE_SUCCESS = 0; // 接口调用成功
    private static final int NGMODULE_METHODID_NOT_EXIST = 1; //接口methodId不存在
    private static final int NGMODULE_PARAM_ERROR = 2; //接口参数有误
    private static final int NGMODULE_NOT_LOGIN = 3; //接口未登录
    private static final int NGMODULE_UNKNOWN_ERROR = 10000;  //接口返回未知错误
    private static final String ENABLE_TIPS = "enableTips";
    private static final String PERMISSION_TIPS = "permissionTips";

    public CcminiModule(Context context, IModulesCall caller) {
        super(context, caller);
    }

    /**
     * Runs on the timer thread and loops until GetJsonData yields an empty result, so one tick
     * forwards every message then queued; any exception ends the loop for that tick and is only
     * logged.
     */
    private void HandleNotify() {

        JNIRetObject notify = CCVoiceEngine.GetJsonData();

        try {
            while (notify.result.length() > 0) {
                LogModule.d(TAG, "GetJsonData " + notify.result);
                JSONObject body = new JSONObject();
                JSONObject result = new JSONObject();

                body.put("methodId", "getMessage");
                body.put("respCode", NGMODULE_SUCCESS);
                body.put("respMsg", "");

                result.put("msgData", notify.result);
                body.put("result", result);

                // Sends to the callType and source of the most recent start call, which overwrites
                // the fields each time.
                callback(this.callType, this.source, body.toString());
                notify = CCVoiceEngine.GetJsonData();
            }

        } catch (Exception e) {
            LogModule.e(TAG, "HandleNotify exception:" + e.getMessage());
        }
    }

    /**
     * Builds the requestPermission callback body; respMsg is empty for success and
     * "requestPermission fail" for any other code, e.g. 10000 after a denial.
     */
    private void requestPermissionsRes(String callType, String source, int respCode){
        try {
            LogModule.e(TAG, "callType:" + callType+",source:"+source+",ret:"+respCode);
            JSONObject body = new JSONObject();
            body.put("methodId", "requestPermission");
            body.put("respCode",respCode);
            body.put("respMsg",respCode==NGMODULE_SUCCESS ? "" : "requestPermission fail");
            callback(callType, source, body.toString());
        }catch (Exception e) {
            LogModule.e(TAG, "requestPermissionsRes exception:" + e.getMessage());
        }
    }

    @Override
    public String getModuleName() {
        return MODULE;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * Returns the request JSON plus respCode and respMsg, or an empty string if parsing throws.
     * Example: a control call whose ControlMini returns retVal 0 and result "abc" yields respCode
     * 0, respMsg "" and result {"ccminiRet":0,"controlData":"abc"}; a nonzero retVal yields
     * respCode 10000, respMsg "ccmini error" and no result key.
     */
    @Override
    public String extendFunc(String callType, String source, String jsonString, Object... params) {
        String ccminiData = "";
        String controlData = "";
        boolean ccminiError = false; // 命令失败或methodId不存在时，respCode改为未知错误
        int respCode = NGMODULE_SUCCESS; //接口返回值，除了ccmini控制命令返回值，其它默认0
        String respMsg = ""; //接口msg，默认空
        int ccminiRet = NGMODULE_SUCCESS; //具体ccmini命令返回结果，0是成功，非0失败

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String methodId = jsonObject.optString("methodId");

            if ("start".equalsIgnoreCase(methodId)) {
                // Saved for the notifications that arrive later.
                this.callType = callType;
                this.source = source;
                boolean autoStart = jsonObject.optBoolean("autoStart", true);
                ccminiRet = CCVoiceEngine.StartCCMini(this.context, autoStart);
                if (ccminiRet != 0) {
                    ccminiError = true;
                }
                // The timer is created only after a successful start and only when none exists, so
                // repeated starts never stack timers.
                if (!ccminiError && timer == null) {
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            HandleNotify();
                        }
                    }, 1000, 5000);
                }
            } else if ("close".equalsIgnoreCase(methodId)) {
                ccminiRet = CCVoiceEngine.CloseCCMini();
                if (ccminiRet != 0) {
                    ccminiError = true;
                }
                // The timer is cancelled even when CloseCCMini fails, so polling stops either way.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            } else if ("control".equalsIgnoreCase(methodId)) {
                // This local int shadows the context field only inside this branch; it defaults to
                // 0 and is passed to ControlMini.
                int context = jsonObject.optInt("context", 0);
                JNIRetObject ret = CCVoiceEngine.ControlMini(jsonObject.optString("jsonCmd", ""), context);
                ccminiRet = ret.retVal;
                if (ccminiRet != 0) {
                    ccminiError = true;
                }
                // With a failing command controlData stays empty, so the reply carries no result
                // object.
                if (ccminiRet == NGMODULE_SUCCESS)
                    controlData = ret.result;
            } else if ("requestPermission".equalsIgnoreCase(methodId)) {
                // The immediate return value has respCode 0; the real outcome always comes through
                // requestPermissionsRes, to this call's callType and source.
                this.permissionCallType = callType;
                this.permissionSource = source;
                // Already granted: reports success at once without showing a dialog or asking the
                // system.
                if (Utils.checkPermission(this.context, Manifest.permission.RECORD_AUDIO)) {
                    requestPermissionsRes(callType,source,NGMODULE_SUCCESS);
                } else if(jsonObject.optBoolean(ENABLE_TIPS, true)) {
                    String tips = jsonObject.optString(PERMISSION_TIPS);
                    Utils.requestPermissionTips(this.context, tips, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((Activity)context).requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_CODE);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissionsRes(callType,source,NGMODULE_UNKNOWN_ERROR);
                        }
                    });
                } else {
                    ((Activity)this.context).requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_CODE);
                }
            } else {
                // The error flag set here makes the block below replace these with 10000 and
                // "ccmini error".
                respCode = NGMODULE_METHODID_NOT_EXIST;
                respMsg = "methodId not exist";
                ccminiError = true;
            }

            //组json返回
            jsonObject = new JSONObject(jsonObject.toString());
            JSONObject resultData = new JSONObject();

            if (ccminiError) {
                respCode = NGMODULE_UNKNOWN_ERROR;
                respMsg = "ccmini error";
            }

            jsonObject.put("respCode", respCode);
            jsonObject.put("respMsg", respMsg);
            // ccminiRet only reaches the reply when controlData is non-empty, because resultData
            // is attached only then.
            resultData.put("ccminiRet", ccminiRet);
            if (!controlData.equals("")) {
                resultData.put("controlData", controlData);
                jsonObject.put("result", resultData);
            }

            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when a JSONException was thrown, so the caller gets an empty string.
        return ccminiData;
    }

    /**
     * Reports through the callType and source saved by the requestPermission call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class is notified first; this module then handles only its own request code and
        // ignores the rest.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE: {
                // An empty grantResults array, as from an interrupted request, counts as a denial
                // and reports 10000.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogModule.d(TAG, "grant record audio permission");
                    requestPermissionsRes(permissionCallType,permissionSource,NGMODULE_SUCCESS);
                } else {
                    LogModule.d(TAG, "deny record audio permission");
                    requestPermissionsRes(permissionCallType,permissionSource,NGMODULE_UNKNOWN_ERROR);
                }
            }
        }
    }
}
