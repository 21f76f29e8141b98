/*
 * Bridges string-based JSON commands to the voice manager and sends its answers back as JSON
 * envelopes. extendFunc parses the func JSON and dispatches on methodId, either calling
 * NgVoiceManager, writing NgVoiceSettings static fields, or forwarding a permission request to the
 * "permission" module. A few methods return their envelope at once through backFuncCallSync; most
 * reply later through backFuncCall, from this class's manager callback methods or from
 * receiveOthersModulesMsg. Those later replies are addressed with lastCallType and lastSource,
 * which every successfully parsed extendFunc call overwrites, so events go to whoever issued the
 * most recent command.
 */
package com.netease.ntunisdk.modules.ngvoice;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.base.BaseModules;
import com.netease.ntunisdk.modules.base.call.IModulesCall;
import com.netease.ntunisdk.modules.base.utils.LogModule;
import com.netease.unisdk.ngvoice2.AudioSendToSocialMesh;
import com.netease.unisdk.ngvoice2.NgVoiceCallback;
import com.netease.unisdk.ngvoice2.NgVoiceManager;
import com.netease.unisdk.ngvoice2.NgVoiceSettings;
import com.netease.unisdk.ngvoice2.SpeechToTextCallback;
import com.netease.unisdk.ngvoice2.TextToSpeechCallback;
import com.netease.unisdk.ngvoice2.TextToSpeechServerCallback;
import com.netease.unisdk.ngvoice2.log.L;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NgvoiceModule extends BaseModules implements NgVoiceCallback, TextToSpeechServerCallback, AudioSendToSocialMesh.AudioSendCallback {
    private static final String VERSION = NgvoiceConst.VERSION;
    /**
     * Caller address for asynchronous replies; overwritten by each extendFunc call whose func
     * parses, and read by every callback method and by receiveOthersModulesMsg.
     */
    private String lastCallType;
    private String lastSource;
    /**
     * Shared manager obtained through getInstance; all recording, playback, transfer and
     * translation calls go through it.
     */
    private NgVoiceManager mVoiceManager;

    /**
     * Sets debug logging from the module's flag, takes the manager and makes this module its
     * callback receiver, then starts the Bluetooth monitor when allowed.
     */
    public NgvoiceModule(Context context, IModulesCall iModulesCall) {
        super(context, iModulesCall);
        L.setDebug(LogModule.isDebug);
        mVoiceManager = NgVoiceManager.getInstance(context);
        // Registered before the Bluetooth monitor starts, so any event the manager raises from
        // then on reaches this module.
        mVoiceManager.setCallback(this);
        // On target SDK 34 or higher the monitor starts here only if BLUETOOTH_CONNECT is already
        // granted; otherwise it can start later in receiveOthersModulesMsg once the permission
        // reply grants it.
        if (context.getApplicationInfo().targetSdkVersion < 34 || mVoiceManager.hasPermissions(Manifest.permission.BLUETOOTH_CONNECT)) {
            LogModule.d(NgvoiceConst.VOICE_TAG, "BluetoothMonitor init ");
            mVoiceManager.initBluetoothMonitor(context);
        }
        LogModule.d(NgvoiceConst.VOICE_TAG, "NgVoiceModule init");
    }

    /**
     * Builds the common reply envelope (methodId, channel from getModuleName, respCode, respMsg,
     * errorCode, errorMsg, optional result) and delivers it asynchronously through callback. With
     * org.json, putting a null value removes the key, so a null respMsg or errorMsg is simply
     * absent from the JSON. Any exception is only printed, and in that case no reply is sent.
     */
    private void backFuncCall(String callType, String source, String methodId, int respCode, String respMsg, int errorCode, String errorMsg, Object result) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodId", methodId);
            jsonObject.put("channel", getModuleName());
            jsonObject.put("respCode", respCode);
            jsonObject.put("respMsg", respMsg);
            jsonObject.put("errorCode", errorCode);
            jsonObject.put("errorMsg", errorMsg);
            // result may be a JSONObject or, in the permission failure paths, a plain string; it
            // is stored as given.
            if (result != null) {
                jsonObject.put("result", result);
            }
            callback(callType, source, jsonObject.toString());
            LogModule.d(NgvoiceConst.VOICE_TAG, "extendFuncCall: " + jsonObject.toString());
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Builds the same envelope as backFuncCall but returns it as a string for extendFunc to hand
     * back at once. If a put throws, the keys already written are still returned.
     */
    private String backFuncCallSync(String methodId, int respCode, String respMsg, int errorCode, String errorMsg, JSONObject result) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("methodId", methodId);
            jsonObject.put("channel", getModuleName());
            jsonObject.put("respCode", respCode);
            jsonObject.put("respMsg", respMsg);
            jsonObject.put("errorCode", errorCode);
            jsonObject.put("errorMsg", errorMsg);
            if (result != null) {
                jsonObject.put("result", result);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Turns the recognised phrases into a JSON array text, e.g. ["hi","hello"] becomes the string
     * ["hi","hello"]; the caller stores that text as a string value, not as a nested array. A null
     * list gives null, which drops the "texts" key.
     */
    private String getSpeechToText(List<String> textList) {
        if (textList == null) {
            return null;
        }
        JSONArray arrayData = new JSONArray();
        for (String data : textList) {
            arrayData.put(data);
        }
        return arrayData.toString();
    }

    /**
     * Returns a JSON string only for ntGetVoiceAmplitude, hasPermissions and clear; every other
     * methodId returns null and replies, if at all, later through backFuncCall. A methodId
     * matching no branch returns null with no reply.
     */
    @Override
    public String extendFunc(final String callType, final String source, final String func, final Object... params) {
        LogModule.d(NgvoiceConst.VOICE_TAG, "extendFunc: " + func);
        // Starts empty so the catch at the end can still name a methodId even when func is not
        // valid JSON.
        String methodId = "";
        try {
            JSONObject jsonObject = new JSONObject(func);
            methodId = jsonObject.optString("methodId");
            // Stored after parsing, so a func that fails to parse leaves the previous caller's
            // address in place for the error reply.
            lastCallType = callType;
            lastSource = source;
            if ("ntStartRecord".equals(methodId)) {
                String voiceFileName = jsonObject.optString("voiceFileName");
                String enableDecibelCallback = jsonObject.optString("enableDecibelCallback");
                String decibelCallbackInterval = jsonObject.optString("decibelCallbackInterval");
                String bitRate = jsonObject.optString("bitRate");
                String samplingRate = jsonObject.optString("samplingRate");
                String useAmrwb = jsonObject.optString("useAmrwb");
                String recordFormat = jsonObject.optString("recordFormat");
                String banBluetooth = jsonObject.optString("banBluetooth");
                // Defaults: decibel callbacks off, interval 1, and the numeric settings 0 until
                // parsed or taken from NgVoiceSettings below.
                int decibelCallbackEnable = 0;
                int decibelCallbackIntervalNum = 1;
                int bitRateNum = 0;
                int samplingRateNum = 0;
                int useAmrwbNum = 0;
                boolean banBluetoothBoo = false;
                // One try covers every parse, so a non-numeric value stops the rest of the block:
                // with enableDecibelCallback "x", bitRateNum and samplingRateNum stay 0 rather
                // than the NgVoiceSettings values.
                try {
                    if (!TextUtils.isEmpty(enableDecibelCallback)) {
                        decibelCallbackEnable = Integer.parseInt(enableDecibelCallback);
                    }
                    if (!TextUtils.isEmpty(decibelCallbackInterval)) {
                        decibelCallbackIntervalNum = Integer.parseInt(decibelCallbackInterval);
                        // Intervals below 1 are raised to 1, so "0" or "-5" both become 1.
                        if (decibelCallbackIntervalNum < 1) {
                            decibelCallbackIntervalNum = 1;
                        }
                    }
                    if (!TextUtils.isEmpty(bitRate)) {
                        bitRateNum = Integer.parseInt(bitRate);
                    } else {
                        bitRateNum = NgVoiceSettings.bit_rate;
                    }
                    if (!TextUtils.isEmpty(samplingRate)) {
                        samplingRateNum = Integer.parseInt(samplingRate);
                    } else {
                        samplingRateNum = NgVoiceSettings.sampling_rate;
                    }
                    if (!TextUtils.isEmpty(useAmrwb)) {
                        useAmrwbNum = Integer.parseInt(useAmrwb);
                    }
                    // Only the exact string "1" bans Bluetooth; "true", "0" or missing all allow
                    // it.
                    if ("1".equals(banBluetooth)) {
                        banBluetoothBoo = true;
                    } else {
                        banBluetoothBoo = false;
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                // Without recordFormat the shorter overload is used and bitRate, samplingRate and
                // useAmrwb are not passed at all.
                if (TextUtils.isEmpty(recordFormat)) {
                    mVoiceManager.ntStartRecord(voiceFileName, decibelCallbackEnable, decibelCallbackIntervalNum, banBluetoothBoo);
                } else {
                    // This parse sits outside the inner try, so a non-numeric recordFormat goes to
                    // the outer catch and produces an error reply instead of starting a recording.
                    int recordFormatInt = Integer.parseInt(recordFormat);
                    mVoiceManager.ntStartRecord(voiceFileName, decibelCallbackEnable, decibelCallbackIntervalNum, recordFormatInt, useAmrwbNum, bitRateNum, samplingRateNum, banBluetoothBoo);
                }
            } else if ("ntStopRecord".equals(methodId)) {
                mVoiceManager.ntStopRecord();
            } else if ("ntCancelRecord".equals(methodId)) {
                mVoiceManager.ntCancelRecord();
            } else if ("ntUploadVoiceFile".equals(methodId)) {
                // Values are passed through unchanged; missing keys arrive as empty strings from
                // optString. The result comes back through onUploadFinish.
                String filePath = jsonObject.optString("filePath");
                String filepickerUrl = jsonObject.optString("filepickerUrl");
                String filepickeToken = jsonObject.optString("filepickeToken");
                String fpFileUrl = jsonObject.optString("fpFileUrl");
                String fpFileFormat = jsonObject.optString("fpFileFormat");
                mVoiceManager.ntUploadVoiceFile(filePath, filepickerUrl, filepickeToken, fpFileUrl, fpFileFormat);
            } else if ("ntDownloadVoiceFile".equals(methodId)) {
                // The JSON field is named "key"; completion is reported through onDownloadFinish.
                String fileKey = jsonObject.optString("key");
                String voiceFileName = jsonObject.optString("voiceFileName");
                mVoiceManager.ntDownloadVoiceFile(fileKey, voiceFileName);
            } else if ("ntGetTranslation".equals(methodId)) {
                // The translation result comes back through onTranslateFinish.
                String fileKey = jsonObject.optString("key");
                mVoiceManager.ntGetTranslation(fileKey);
            } else if ("ntStartPlayback".equals(methodId)) {
                String voiceFilePath = jsonObject.optString("voiceFilePath");
                // optInt yields 0 when seekTo is absent or not numeric.
                int seekTo = jsonObject.optInt("seekTo");
                mVoiceManager.ntStartPlayback(voiceFilePath, seekTo);
            } else if ("ntStopPlayback".equals(methodId)) {
                String voiceFilePath = jsonObject.optString("voiceFilePath");
                mVoiceManager.ntStopPlayback(voiceFilePath);
            } else if ("ntPausePlayback".equals(methodId)) {
                String voiceFilePath = jsonObject.optString("voiceFilePath");
                mVoiceManager.ntPausePlayback(voiceFilePath);
            } else if ("ntResumePlayback".equals(methodId)) {
                String voiceFilePath = jsonObject.optString("voiceFilePath");
                mVoiceManager.ntResumePlayback(voiceFilePath);
            } else if ("ntClearVoiceCache".equals(methodId)) {
                // optLong yields 0 when "time" is absent.
                long expireTime = jsonObject.optLong("time");
                mVoiceManager.ntClearVoiceCache(expireTime);
            } else if ("ntSetPlaybackVolume".equals(methodId)) {
                String voiceFilePath = jsonObject.optString("voiceFilePath");
                int volume = jsonObject.optInt("volume");
                // The caller gives a percentage and the manager receives a fraction: 50 becomes
                // 0.5f. No clamping is done here, so 150 becomes 1.5f.
                mVoiceManager.ntSetVolume(voiceFilePath, volume / 100f);
            } else if ("ntSetSeekTo".equals(methodId)) {
                String voiceFilePath = jsonObject.optString("voiceFilePath");
                int seekTo = jsonObject.optInt("seekTo");
                mVoiceManager.ntSeekTo(voiceFilePath, seekTo);
            } else if ("ntGetVoiceAmplitude".equals(methodId)) {
                try {
                    // Answered synchronously; the amplitude sits under result.result in the
                    // returned envelope.
                    float voiceAmplitude = mVoiceManager.ntGetVoiceAmplitude();
                    JSONObject jsObject = new JSONObject();
                    jsObject.put("result", voiceAmplitude);
                    return backFuncCallSync(methodId, NgvoiceConst.RES_CODE_SUCCESS, null, 0, null, jsObject);
                } catch (Exception e) {
                    e.printStackTrace();
                    return backFuncCallSync(methodId, NgvoiceConst.RES_CODE_UNKNOWN, null, 0, e.getMessage(), null);
                }
            } else if ("hasPermissions".equals(methodId)) {
                boolean hasPermissions;
                String permissionName = jsonObject.optString("permissionName");
                // An empty permissionName means RECORD_AUDIO. The envelope's errorCode is 0 when
                // granted and -1 when not.
                if (!TextUtils.isEmpty(permissionName)) {
                    hasPermissions = mVoiceManager.hasPermissions(permissionName);
                } else {
                    hasPermissions = mVoiceManager.hasPermissions(Manifest.permission.RECORD_AUDIO);
                }
                JSONObject result = new JSONObject();
                try {
                    result.put("success", hasPermissions);
                    return backFuncCallSync(methodId, NgvoiceConst.RES_CODE_SUCCESS, null, hasPermissions ? 0 : -1, "", result);
                } catch (Exception e) {
                    return backFuncCallSync(methodId, NgvoiceConst.RES_CODE_UNKNOWN, null, 0, null, null);
                }
            } else if ("requestPermissions".equals(methodId)) {
                // Nothing is returned here; the outcome arrives later in receiveOthersModulesMsg
                // and is reported as onRequestPermissions.
                String permissionTips = jsonObject.optString("permission_tips");
                String settingTips = jsonObject.optString("setting_tips");
                boolean showDialog = jsonObject.optBoolean("showDialog");
                JSONObject paramsToSend = new JSONObject();
                paramsToSend.put("methodId", "requestPermission");
                // On target SDK 34 or higher both permissions are requested as a comma-joined
                // list, and receiveOthersModulesMsg reads the reply's result as flags in this same
                // order.
                if (context.getApplicationInfo().targetSdkVersion >= 34) {
                    paramsToSend.put("permissionName", Manifest.permission.RECORD_AUDIO + "," + Manifest.permission.BLUETOOTH_CONNECT);
                } else {
                    paramsToSend.put("permissionName", Manifest.permission.RECORD_AUDIO);
                }
                paramsToSend.put("firstText", permissionTips);
                paramsToSend.put("positiveText", context.getResources().getString(R.string.ngvoice_confirm));
                paramsToSend.put("negativeText", context.getResources().getString(R.string.ngvoice_cancel));
                paramsToSend.put("gotoSettingReason", settingTips);
                paramsToSend.put("showDialog", showDialog);
                // The listener is registered before the request is sent, so the permission
                // module's reply can reach receiveOthersModulesMsg.
                registerModuleListener("permission");
                callSDKOthersModules("permission", paramsToSend.toString());
            } else if ("clear".equals(methodId)) {
                // Static call on the manager class, answered synchronously with success true.
                NgVoiceManager.clear();
                JSONObject result = new JSONObject();
                try {
                    result.put("success", true);
                    return backFuncCallSync(methodId, NgvoiceConst.RES_CODE_SUCCESS, null, 0, null, result);
                } catch (Exception e) {
                    return backFuncCallSync(methodId, NgvoiceConst.RES_CODE_UNKNOWN, null, 0, e.getMessage(), result);
                }
            } else if ("ngVoiceInit".equals(methodId)) {
                // Unlike ngVoiceSetProp, this branch writes url, useragent and uid
                // unconditionally, so an absent field stores an empty string.
                String url = jsonObject.optString("url");
                String useragent = jsonObject.optString("useragent");
                String cuid = jsonObject.optString("uid");
                LogModule.d(NgvoiceConst.VOICE_TAG, "NgVoiceSettings.url:" + url);
                NgVoiceSettings.url = url;
                NgVoiceSettings.useragent = useragent;
                NgVoiceSettings.uid = cuid;
                LogModule.d(NgvoiceConst.VOICE_TAG, "NgVoiceSettings.finish init:" + NgVoiceSettings.settingToString());
                JSONObject result = new JSONObject();
                result.put("success", true);
                backFuncCall(callType, source, "ngVoiceInit", NgvoiceConst.RES_CODE_SUCCESS, null, 0, null, result);
            } else if ("ngVoiceSetProp".equals(methodId)) {
                //设置多个参数
                String cuid = jsonObject.optString("USERINFO_UID");
                // Each field overrides its NgVoiceSettings value only when present and non-empty;
                // absent fields keep what earlier calls set.
                String serverHost = jsonObject.optString("SERVER_HOST");
                String serverPath = jsonObject.optString("SERVER_PATH");
                String serverTouser = jsonObject.optString("SERVER_TOUSER");
                String keepType = jsonObject.optString("KEEP_TYPE");
                String useAgent = jsonObject.optString("USER_AGENT");
                String language = jsonObject.optString("LANGUAGE");
                String localPath = jsonObject.optString("LOCAL_PATH");
                String useAMRWBStr = jsonObject.optString("USE_AMRWB");
                String recordFormat = jsonObject.optString("RECORD_FORMAT");
                String bitRate = jsonObject.optString("BIT_RATE");
                String samplingRate = jsonObject.optString("SAMPLING_RATE");
                String useFilepickerStr = jsonObject.optString("USE_FILEPICKER");
                String wsAddresUrl = jsonObject.optString("WS_ADDRESS_URL");
                String gameId = jsonObject.optString("GAME_ID");
                String appId = jsonObject.optString("APP_ID");

                // Any non-empty value other than "1" turns use_filePack off.
                if (!TextUtils.isEmpty(useFilepickerStr)) {
                    NgVoiceSettings.use_filePack = "1".equals(useFilepickerStr);
                }
                if (!TextUtils.isEmpty(cuid)) {
                    NgVoiceSettings.uid = cuid;
                }
                // Durations arrive in seconds and are stored in milliseconds: 1.5 becomes 1500.
                // has() guards the write; a non-numeric value gives NaN, which casts to 0.
                if (jsonObject.has("MAX_DURATION")) {
                    double maxDurationSec = jsonObject.optDouble("MAX_DURATION");
                    NgVoiceSettings.maxDuration = (int) (maxDurationSec * 1000);
                }
                if (jsonObject.has("MIN_DURATION")) {
                    double minDurationSec = jsonObject.optDouble("MIN_DURATION"); //最小录音时间
                    NgVoiceSettings.minDuration = (int) (minDurationSec * 1000);
                }
                if (!TextUtils.isEmpty(serverHost)) {
                    NgVoiceSettings.host = serverHost;
                }
                if (!TextUtils.isEmpty(serverTouser)) {
                    NgVoiceSettings.tousers = serverTouser;
                }
                if (!TextUtils.isEmpty(keepType)) {
                    NgVoiceSettings.keep_type = keepType;
                }
                if (!TextUtils.isEmpty(serverPath)) {
                    // SERVER_PATH writes the same url field that ngVoiceInit sets.
                    NgVoiceSettings.url = serverPath;
                }
                if (!TextUtils.isEmpty(useAgent)) {
                    NgVoiceSettings.useragent = useAgent;
                }
                if (!TextUtils.isEmpty(language)) {
                    NgVoiceSettings.lang = language;
                }
                if (!TextUtils.isEmpty(localPath)) {
                    NgVoiceSettings.local_path = localPath;
                }
                if (!TextUtils.isEmpty(useAMRWBStr)) {
                    // Integer.parseInt throws on non-numeric text, jumping to the outer catch;
                    // settings written before that point stay changed and the ones after are
                    // skipped.
                    NgVoiceSettings.use_AMRWB = Integer.parseInt(useAMRWBStr);
                }
                if (!TextUtils.isEmpty(recordFormat)) {
                    NgVoiceSettings.record_format = Integer.parseInt(recordFormat);
                }
                if (!TextUtils.isEmpty(bitRate)) {
                    NgVoiceSettings.bit_rate = Integer.parseInt(bitRate);
                }
                if (!TextUtils.isEmpty(samplingRate)) {
                    NgVoiceSettings.sampling_rate = Integer.parseInt(samplingRate);
                }
                String supportMultiPlay = jsonObject.optString("SUPPORT_MULTI_PLAY");//是否支持多端同时播放相同语音
                // This branch can only switch supportMultiPlay on; "0" or absent leaves the
                // current value.
                if ("1".equals(supportMultiPlay)) {
                    NgVoiceSettings.supportMultiPlay = true;
                }
                if (!TextUtils.isEmpty(wsAddresUrl)) {
                    NgVoiceSettings.social_mesh_url = wsAddresUrl;
                }
                if (!TextUtils.isEmpty(gameId)) {
                    // game_id and app_id are read back by ntRealTimeTranslate, which takes them
                    // from here rather than from its own request.
                    NgVoiceSettings.game_id = gameId;
                }
                if (!TextUtils.isEmpty(appId)) {
                    NgVoiceSettings.app_id = appId;
                }
                LogModule.d(NgvoiceConst.VOICE_TAG, "NgVoiceSettings.finish setting:" + NgVoiceSettings.settingToString());
                JSONObject result = new JSONObject();
                result.put("success", true);
                backFuncCall(callType, source, "ngVoiceSetProp", NgvoiceConst.RES_CODE_SUCCESS, null, 0, null, result);
            } else if ("textToSpeechAvailable".equals(methodId)) {
                // errorCode mirrors availability: 0 when available, -1 when not, while respCode
                // stays success.
                boolean textToSpeechAvailable = mVoiceManager.textToSpeechAvailable();
                JSONObject result = new JSONObject();
                result.put("success", textToSpeechAvailable);
                backFuncCall(callType, source, methodId, NgvoiceConst.RES_CODE_SUCCESS, null, textToSpeechAvailable ? 0 : -1, null, result);
            } else if ("speechToTextAvailable".equals(methodId)) {
                boolean speechToTextAvailable = mVoiceManager.speechToTextAvailable();
                JSONObject result = new JSONObject();
                result.put("success", speechToTextAvailable);
                backFuncCall(callType, source, methodId, NgvoiceConst.RES_CODE_SUCCESS, null, speechToTextAvailable ? 0 : -1, null, result);
            } else if ("textToSpeech".equals(methodId)) {
                String text = jsonObject.optString("text");
                // Only the integer 1 asks for a file; absent or any other number means no file.
                boolean needGenerateVoiceFile = jsonObject.optInt("needGenerateVoiceFile") == 1;
                // The anonymous callback captures this call's callType and source, so its reply
                // reaches the original caller even if later commands change lastCallType and
                // lastSource.
                mVoiceManager.textToSpeech(text, needGenerateVoiceFile, new TextToSpeechCallback() {
                    @Override
                    public void onResult(String voiceFile) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("success", true);
                            jsonObject.put("voiceFile", voiceFile);
                            backFuncCall(callType, source, "textToSpeech", NgvoiceConst.RES_CODE_SUCCESS, null, 0, null, jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if ("speechToText".equals(methodId)) {
                mVoiceManager.speechToText(new SpeechToTextCallback() {
                    @Override
                    public void onResult(List<String> textList) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("success", true);
                            // texts is a string holding a JSON array, or absent when the list is
                            // null.
                            jsonObject.put("texts", getSpeechToText(textList));
                            backFuncCall(callType, source, "speechToText", NgvoiceConst.RES_CODE_SUCCESS, null, 0, null, jsonObject);
                        } catch (Exception e) {
                        }
                    }
                });
            } else if ("setSpeechToTextLanguage".equals(methodId)) {
                String lan = jsonObject.optString("lan");
                mVoiceManager.setSpeechToTextLanguage(lan);
                JSONObject result = new JSONObject();
                result.put("success", true);
                backFuncCall(callType, source, "setSpeechToTextLanguage", NgvoiceConst.RES_CODE_SUCCESS, null, 0, null, result);
            } else if ("ntTextToVoice".equals(methodId)) {
                String text = jsonObject.optString("text");
                String lan = jsonObject.optString("language");
                String fileName = jsonObject.optString("voiceFileName");
                // Passes this module as the server callback; the result arrives in onResult and is
                // reported as onTextToVoiceFinish.
                mVoiceManager.textToSpeechServer(text, lan, fileName, this);
            } else if ("ntRealTimeTranslate".equals(methodId)) {
                String voiceFileName = jsonObject.optString("voiceFileName");
                String maxDuration = jsonObject.optString("maxDuration");
                String token = jsonObject.optString("token");
                String banBluetooth = jsonObject.optString("banBluetooth");
                String enableDecibelCallback = jsonObject.optString("enableDecibelCallback");
                String decibelCallbackInterval = jsonObject.optString("decibelCallbackInterval");
                // Same decibel parsing and clamping as ntStartRecord: disabled and interval 1
                // unless valid numbers are given.
                int decibelCallbackEnable = 0;
                int decibelCallbackIntervalNum = 1;
                try {
                    if (!TextUtils.isEmpty(enableDecibelCallback)) {
                        decibelCallbackEnable = Integer.parseInt(enableDecibelCallback);
                    }
                    if (!TextUtils.isEmpty(decibelCallbackInterval)) {
                        decibelCallbackIntervalNum = Integer.parseInt(decibelCallbackInterval);
                        if (decibelCallbackIntervalNum < 1) {
                            decibelCallbackIntervalNum = 1;
                        }
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                int maxDurationNum = 0;
                if (!TextUtils.isEmpty(maxDuration)) {
                    // Parsed outside the inner try, so a non-numeric maxDuration goes to the outer
                    // catch; absent means 0.
                    maxDurationNum = Integer.parseInt(maxDuration);
                }
                boolean banBluetoothBoo = "1".equals(banBluetooth);
                // game_id and app_id come from NgVoiceSettings as set by ngVoiceSetProp, not from
                // this request. This module is passed so the manager can report back through its
                // callback methods.
                mVoiceManager.ntRealTimeTranslate(this, token, NgVoiceSettings.game_id, NgVoiceSettings.app_id, voiceFileName, maxDurationNum, banBluetoothBoo, decibelCallbackEnable, decibelCallbackIntervalNum);
            } else if ("ntStopRealTimeTranslate".equals(methodId)) {
                // Stops with the same callback object that started the session.
                mVoiceManager.ntRealTimeTranslateStop(this);
            } else if ("ntDisconnectWebSocket".equals(methodId)) {
                mVoiceManager.ntDisconnectWebSocket();
            }
        } catch (Throwable th) {
            th.printStackTrace();
            // Any failure while dispatching is reported asynchronously with RES_CODE_UNKNOWN,
            // errorCode -1 and the exception message.
            backFuncCall(lastCallType, lastSource, methodId, NgvoiceConst.RES_CODE_UNKNOWN, null, -1, th.getMessage(), null);
        }
        return null;
    }

    @Override
    public String getModuleName() {
        return NgvoiceConst.NAME;
    }

    @Override
    public String getVersion() {
        return NgvoiceConst.VERSION;
    }

    /**
     * Reported as onDisconnectWebSocket with errorMsg "success" and an empty result object.
     */
    @Override
    public void onDisConnect() {
        JSONObject result = new JSONObject();
        try {
            backFuncCall(lastCallType, lastSource, "onDisconnectWebSocket", NgvoiceConst.RES_CODE_SUCCESS, null, 0, "success", result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadFinish(boolean success, int errorCode, String key, String voiceFilePath) {
        JSONObject jsonObject = new JSONObject();
        LogModule.d(NgvoiceConst.VOICE_TAG, "success:" + success);
        LogModule.d(NgvoiceConst.VOICE_TAG, "voiceFilePath:" + voiceFilePath);
        String errMsg = "";
        try {
            jsonObject.put("success", success);
            jsonObject.put("key", key);
            if (success) {
                jsonObject.put("voiceFilePath", voiceFilePath);
            } else {
                jsonObject.put("voiceFilePath", "");
            }
            if (success) {
                errorCode = 0;
            } else {
                if ("404".equals(voiceFilePath)) {
                    //404 语音文件不存在
                    errorCode = 2;
                    errMsg = voiceFilePath;
                } else if ("400".equals(voiceFilePath)) {
                    //400   参数有误
                    errorCode = 1;
                    errMsg = voiceFilePath;
                } else {
                    errMsg = voiceFilePath;
                }
            }
            jsonObject.put("errMsg", errMsg);
            jsonObject.put("errorCode", errorCode);
            backFuncCall(lastCallType, lastSource, "onDownloadFinish", NgvoiceConst.RES_CODE_SUCCESS, null, errorCode, errMsg, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success the incoming errorCode and no errMsg are sent. On failure a code of 0 becomes 12
     * with a fixed message, while a nonzero code is kept with an empty errMsg.
     */
    public void onPlaybackFinish(boolean success, String voiceFilePath, int errorCode) {
        LogModule.d(NgvoiceConst.VOICE_TAG, "onPlaybackFinish,voiceFilePath = " + voiceFilePath + " errorCode:" + errorCode);
        JSONObject jsonObject = new JSONObject();
        try {
            String errMsg = "";
            jsonObject.put("success", success);
            jsonObject.put("voiceFilePath", voiceFilePath);
            if (success) {
                jsonObject.put("errorCode", errorCode);
            } else {
                if (errorCode == 0) {
                    errorCode = 12;
                    errMsg = "播放失败";
                }
                jsonObject.put("errorCode", errorCode);
                jsonObject.put("errMsg", errMsg);
            }
            backFuncCall(lastCallType, lastSource, "onPlaybackFinish", NgvoiceConst.RES_CODE_SUCCESS, null, errorCode, errMsg, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the manager's values unchanged; a null errorMsg drops the errMsg key and the
     * envelope's errorMsg.
     */
    public void onRecordFinish(boolean success, String voiceFilePath, float duration, int errorCode, String errorMsg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("success", success);
            jsonObject.put("voiceFilePath", voiceFilePath);
            jsonObject.put("duration", duration);
            jsonObject.put("errorCode", errorCode);
            jsonObject.put("errMsg", errorMsg);
            backFuncCall(lastCallType, lastSource, "onRecordFinish", NgvoiceConst.RES_CODE_SUCCESS, null, errorCode, errorMsg, jsonObject);
        } catch (Exception e) {
        }
    }

    /**
     * Only the string form of the level is sent, as a decibelCallback event.
     */
    @Override
    public void onRecordVolumeData(String decibel, int decibelInt) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("decibel", decibel);
            backFuncCall(lastCallType, lastSource, "decibelCallback", NgvoiceConst.RES_CODE_SUCCESS, null, 0, null, jsonObject);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResult(int code, String errorMsg, String voiceFileName) {
        JSONObject jsonObject = new JSONObject();
        boolean success = code == 0;
        try {
            jsonObject.put("success", success);
            jsonObject.put("errorCode", code);
            jsonObject.put("errMsg", errorMsg);
            jsonObject.put("voiceFilePath", voiceFileName);
            backFuncCall(lastCallType, lastSource, "onTextToVoiceFinish", NgvoiceConst.RES_CODE_SUCCESS, null, code, "success", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onTranslateFinish(String key, String translatedText) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("key", key);
            jsonObject.put("translatedText", translatedText);
            LogModule.i(NgvoiceConst.VOICE_TAG, "translatedText:" + translatedText);
            String errMsg = "转换失败，内容为空";
            int errorCode = 12;
            if (translatedText == null) {
                jsonObject.put("errorCode", 12);
                jsonObject.put("errMsg", errMsg);
            } else {
                jsonObject.put("errorCode", 0);
            }
            backFuncCall(lastCallType, lastSource, "onTranslateFinish", NgvoiceConst.RES_CODE_SUCCESS, null, TextUtils.isEmpty(translatedText) ? errorCode : 0,
                    TextUtils.isEmpty(translatedText) ? errMsg : "", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onTranslateText(String text, boolean isEnd, boolean isDone) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("translatedText", text);
            jsonObject.put("isEnd", isEnd);
            jsonObject.put("isDone", isDone);
            backFuncCall(lastCallType, lastSource, "onRealTimeTranslate", NgvoiceConst.RES_CODE_SUCCESS, null, 0, "success", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUploadFinish(boolean success, int errorCode, String filePath, String key) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("success", success);
            jsonObject.put("filePath", filePath);
            jsonObject.put("key", key);
            String errMsg = "上传失败";
            if (success) {
                jsonObject.put("errorCode", 0);
            } else {
                jsonObject.put("errorCode", errorCode);
                jsonObject.put("errMsg", errMsg);
            }
            backFuncCall(lastCallType, lastSource, "onUploadFinish", NgvoiceConst.RES_CODE_SUCCESS, null, success ? 0 : 12, success ? "" : errMsg, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onVoiceFinish(String filePath, boolean success, int code, String errorMsg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("voiceFilePath", filePath);
            jsonObject.put("errorCode", code);
            jsonObject.put("errorMsg", errorMsg);
            backFuncCall(lastCallType, lastSource, "onRealTimeTranslateFinish", NgvoiceConst.RES_CODE_SUCCESS, null, code, "success", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void receiveOthersModulesMsg(String type, String param) {
        super.receiveOthersModulesMsg(type, param);
        if (type.equals("permission")) {
            try {
                JSONObject jsonParam = new JSONObject(param);
                String result = jsonParam.optString("result", "");
                int respCode = jsonParam.optInt("respCode");
                String resMsg = jsonParam.optString("resMsg");
                // On target SDK 34 or higher result holds two comma-separated flags, RECORD_AUDIO
                // then BLUETOOTH_CONNECT, with "0" treated as granted. "0,0" starts the Bluetooth
                // monitor and reports success; "0,1" reports success without the monitor; "1,0"
                // reports RES_CODE_UNKNOWN. A result with fewer than two fields throws at
                // results[1] and goes to the catch below.
                if (context.getApplicationInfo().targetSdkVersion >= 34) {
                    String[] results = result.split(",");
                    if ("0".equals(results[0])) {
                        if ("0".equals(results[1])) {
                            LogModule.d(NgvoiceConst.VOICE_TAG, "BluetoothMonitor init ");
                            mVoiceManager.initBluetoothMonitor(context);
                        } else {
                            LogModule.d(NgvoiceConst.VOICE_TAG, "BluetoothMonitor init fail");
                        }
                        backFuncCall(lastCallType, lastSource, "onRequestPermissions", NgvoiceConst.RES_CODE_SUCCESS, null, respCode, resMsg, null);
                    } else {
                        backFuncCall(lastCallType, lastSource, "onRequestPermissions", NgvoiceConst.RES_CODE_UNKNOWN, null, respCode, resMsg, "请求权限失败");
                    }
                } else {
                    // Below SDK 34 respCode is passed through as errorCode, and resMsg is sent
                    // only when respCode is nonzero.
                    backFuncCall(lastCallType, lastSource, "onRequestPermissions", NgvoiceConst.RES_CODE_SUCCESS, null, respCode, respCode == 0 ? "" : resMsg, null);
                }
            } catch (Throwable th) {
                th.printStackTrace();
                backFuncCall(lastCallType, lastSource, "onRequestPermissions", NgvoiceConst.RES_CODE_UNKNOWN, null, -1, th.getMessage(), "请求权限失败");
            }

        }
    }
}
