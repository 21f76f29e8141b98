/*
 * Collects a description of the device's hardware and sends it as query parameters in an HTTP GET
 * to a rank service, then returns the answer to the SDK through extendFuncCall. extendFunc with
 * the id "getDeviceRank" starts the flow. getDeviceJson reads the model and manufacturer, SoC
 * properties, the GPU renderer (through EGL), the CPU frequency range (from sysfs) and total
 * memory (from /proc/meminfo), and caches the result in deviceJson. getDeviceRank copies that
 * JSON, builds and optionally signs the URL, and queues the request. The callback logs the outcome
 * and posts the result on the UI thread of the Context, which is cast to Activity.
 */
package com.netease.ntunisdk.ngbillingassistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.ApiRequestUtil;
import com.netease.ntunisdk.base.utils.Crypto;
import com.netease.ntunisdk.base.utils.HTTPCallbackExt;
import com.netease.ntunisdk.base.utils.HTTPQueue;
import com.netease.ntunisdk.modules.base.utils.LogModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

/**
 * Serves only the "getDeviceRank" method id; the varargs extendFunc, onActivityResult and onResume
 * bodies are empty.
 */
public class GetDeviceRank implements ExtendFuncManager.ExtendFuncInterface {
    private static final String TAG = GetDeviceRank.class.getSimpleName();
    /**
     * Used when the SDK reports the feature "EB"; in every other case the next constant is the
     * endpoint.
     */
    private static final String NGDEVICE_OVERSEA_URL = "https://rank.oversea.example/rank";
    private static final String NGDEVICE_URL = "https://rank.service.example/rank";
    /**
     * Root of the per-core "cpuN" directories; the core counter and both frequency readers build
     * their paths from it.
     */
    private static final String SYM_DEVICES_SYSTEM_CPU = "/sys/devices/system/cpu/";

    /**
     * Filled by getDeviceJson on its first call and returned as-is afterwards, so the device is
     * probed once per instance.
     */
    private JSONObject deviceJson;

    @Override
    public String[] getMethodIds() {
        return new String[]{
                "getDeviceRank"
        };
    }

    @Override
    public void extendFunc(String methodId, JSONObject methodRetParam, SdkBase sdk, Context context) {
        // The method id is matched without regard to case. Exceptions thrown while the request is
        // being built or queued are reported at once as UNKNOWN_ERROR through methodRetParam.
        // Errors from the network itself arrive later, in the HTTP callback.
        if ("getDeviceRank".equalsIgnoreCase(methodId)) {
            try {
                getDeviceRank(sdk, context);
            } catch (Exception e) {
                ExtendCode.formatResult(methodRetParam, ExtendCode.UNKNOWN_ERROR);
                if (sdk != null) {
                    sdk.extendFuncCall(methodRetParam.toString());
                }
            }
        }
    }

    @Override
    public void extendFunc(String methodId, JSONObject methodRetParam, SdkBase sdk, Context context, Object... objects) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, SdkBase sdk, Context context) {

    }

    @Override
    public void onResume(SdkBase sdk, Context context) {

    }

    /**
     * Each probe helper returns an empty string when it fails, so a key can hold "" instead of
     * being absent. getDeviceRank drops the optional keys when they are empty. If a put throws,
     * the caller gets a fresh empty JSONObject.
     */
    private JSONObject getDeviceJson(Context context) {
        if (deviceJson != null) {
            return deviceJson;
        }
        try {
            deviceJson = new JSONObject();
            deviceJson.put("platform", "ad");
            deviceJson.put("device_model", android.os.Build.MODEL);
            deviceJson.put("cpu_model", getSystemProperty("ro.soc.model"));
            // Needs an EGL context. If none is current on this thread, getGLRenderer creates a
            // temporary one and destroys it before returning.
            deviceJson.put("gpu_model", getGLRenderer(context));
            deviceJson.put("cpu_freq", getCPUFreqGHz());
            deviceJson.put("memory", getTotalMemory());
            deviceJson.put("manufacturer", android.os.Build.MANUFACTURER);
            deviceJson.put("os", android.os.Build.VERSION.RELEASE);
            deviceJson.put("chip_manufacturer", getSystemProperty("ro.soc.manufacturer"));
            deviceJson.put("hardware", android.os.Build.HARDWARE);
            deviceJson.put("cpu_platform", getRoBoardPlatform());
            UniSdkUtils.d(TAG, "getDeviceJson: " + deviceJson.toString());
            return deviceJson;
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "getDeviceJson: " + e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * The request is sent with a JSON copy of the device description. The same copy becomes the
     * payload handed back through sdk.extendFuncCall, carrying rank, errorCode and errorMsg. Only
     * exceptions raised before addItem reach extendFunc's catch.
     */
    private void getDeviceRank(final SdkBase sdk, final Context context) throws Exception {
        JSONObject json = getDeviceJson(context);
        // Copies through a string round-trip, so the methodId, channel, rank and error fields
        // added later never enter the cached deviceJson.
        final JSONObject jsonObject = new JSONObject(json.toString());
        jsonObject.put("methodId", "getDeviceRank");
        jsonObject.put("channel", "ngbilling_assistant");
        String url;
        if (SdkMgr.getInst().hasFeature("EB")) {
            url = NGDEVICE_OVERSEA_URL;
        } else {
            url = NGDEVICE_URL;
        }
        StringBuilder fullUrl = new StringBuilder(url);
        // platform, device_model, manufacturer, os and hardware are always appended, with Build
        // values as fallbacks. The other six keys are appended only when non-empty; for example,
        // an empty gpu_model adds no "&gpu_model=" pair. methodId and channel are not sent in the
        // URL.
        fullUrl.append("?")
                .append("platform").append("=").append(encodeParam(jsonObject.optString("platform", "ad")));
        fullUrl.append("&").append("device_model").append("=").append(encodeParam(jsonObject.optString("device_model", android.os.Build.MODEL)));

        String cpuModel = jsonObject.optString("cpu_model", "");
        if (!TextUtils.isEmpty(cpuModel)) {
            fullUrl.append("&").append("cpu_model").append("=").append(encodeParam(jsonObject.optString("cpu_model", "")));
        }

        String gpuModel = jsonObject.optString("gpu_model", "");
        if (!TextUtils.isEmpty(gpuModel)) {
            fullUrl.append("&").append("gpu_model").append("=").append(encodeParam(jsonObject.optString("gpu_model", "")));
        }

        String cpuFreq = jsonObject.optString("cpu_freq", "");
        if (!TextUtils.isEmpty(cpuFreq)) {
            fullUrl.append("&").append("cpu_freq").append("=").append(encodeParam(jsonObject.optString("cpu_freq", "")));
        }

        String memory = jsonObject.optString("memory", "");
        if (!TextUtils.isEmpty(memory)) {
            fullUrl.append("&").append("memory").append("=").append(encodeParam(jsonObject.optString("memory", "")));
        }

        fullUrl.append("&").append("manufacturer").append("=").append(encodeParam(jsonObject.optString("manufacturer", android.os.Build.MANUFACTURER)));
        fullUrl.append("&").append("os").append("=").append(encodeParam(jsonObject.optString("os", android.os.Build.VERSION.RELEASE)));
        String chipManufacturer = jsonObject.optString("chip_manufacturer", "");
        if (!TextUtils.isEmpty(chipManufacturer)) {
            fullUrl.append("&").append("chip_manufacturer").append("=").append(encodeParam(jsonObject.optString("chip_manufacturer", "")));
        }
        fullUrl.append("&").append("hardware").append("=").append(encodeParam(jsonObject.optString("hardware", android.os.Build.HARDWARE)));

        String cpuPlatform = jsonObject.optString("cpu_platform", "");
        if (!TextUtils.isEmpty(cpuPlatform)) {
            fullUrl.append("&").append("cpu_platform").append("=").append(encodeParam(jsonObject.optString("cpu_platform", "")));
        }

        // This exact string is both the request URL and the input to the signature below, so it
        // must not change after signing.
        final String finalUrl = fullUrl.toString();
        HTTPQueue.QueueItem item = HTTPQueue.NewQueueItem();
        item.method = "GET";
        item.url = finalUrl;
        item.bSync = true;
        // The queue item gets no retries left, so a failed request is reported only once.
        item.leftRetry = 0;
        // Echoed back as transparam in processResult, where it is only logged.
        item.transParam = "getDeviceRank";
        item.callback = new HTTPCallbackExt() {
            @Override
            public boolean processResult(String ret, String transparam) {
                UniSdkUtils.i(TAG, "getDeviceRank transParam: " + transparam);
                UniSdkUtils.i(TAG, "getDeviceRank result: " + ret);

                // An empty response is reported to the caller as errorCode 1 with "request
                // failed!". It is client-logged as code -10000, and no rank is added.
                if (TextUtils.isEmpty(ret)) {
                    GetDeviceRank.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Throwable throwable = null;
                            // As in the other paths, formatResult is given SUCCESS. The failure is
                            // carried only by errorCode and errorMsg.
                            ExtendCode.formatResult(jsonObject, ExtendCode.SUCCESS);
                            try {
                                jsonObject.put("errorCode", 1);
                                jsonObject.put("errorMsg", throwable != null ? throwable.getMessage() : "request failed!");
                            } catch (Exception e) {
                                UniSdkUtils.e(TAG, "processResult result is Empty error: " + e.getMessage());
                            }
                            sdk.extendFuncCall(jsonObject.toString());
                        }
                    }, context);

                    // If the copy throws, the empty object created just above is what gets logged.
                    JSONObject extraJson = new JSONObject();
                    try {
                        extraJson = new JSONObject(jsonObject.toString());
                        extraJson.putOpt("step", "getDeviceRank");
                        extraJson.put("code", -10000);
                    } catch (Exception e) {
                        UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                    }
                    UniSdkUtils.d(TAG, "saveClientLog: " + extraJson.toString());
                    sdk.saveClientLog(null, extraJson.toString());
                    return false;
                }
                try {
                    // A missing "code" counts as -1. The rank is attached and stored only when
                    // code is 0 and "rank" is an object. For example, {"code":0,"rank":{...}}
                    // gives errorCode 0 and errorMsg "". {"code":3,"msg":"x"} gives errorCode 3,
                    // errorMsg "x" and no rank.
                    JSONObject resJson = new JSONObject(ret);
                    int code = resJson.optInt("code", -1);
                    JSONObject rank = resJson.optJSONObject("rank");
                    if (code == 0 && rank != null) {
                        jsonObject.put("rank", rank);
                        // The rank object is also kept as the SDK string property
                        // UNISDK_DEVICE_RANK.
                        SdkMgr.getInst().setPropStr("UNISDK_DEVICE_RANK", rank.toString());
                    }
                    jsonObject.put("errorCode", code);
                    jsonObject.put("errorMsg", code == 0 ? "" : resJson.optString("msg", ""));

                    // The client log gets a copy with step and code added, so these fields never
                    // appear in the payload sent to the caller.
                    JSONObject extraJson = new JSONObject(jsonObject.toString());
                    extraJson.putOpt("step", "getDeviceRank");
                    extraJson.put("code", code);
                    sdk.saveClientLog(null, extraJson.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        jsonObject.put("errorCode", 1);
                        jsonObject.put("errorMsg", e.getMessage());
                    } catch (Exception err) {
                        UniSdkUtils.e(TAG, "processResult json put result data error: " + err.getMessage());
                    }
                }

                // Reached for every non-empty response, parsed or not, so each request produces
                // one extendFuncCall.
                GetDeviceRank.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ExtendCode.formatResult(jsonObject, ExtendCode.SUCCESS);
                        sdk.extendFuncCall(jsonObject.toString());
                    }
                }, context);
                return false;
            }
        };

        // Signing happens only when the JF_LOG_KEY property is set; otherwise the request goes out
        // with no extra headers.
        String clientKey = SdkMgr.getInst().getPropStr("JF_LOG_KEY");
        if (!TextUtils.isEmpty(clientKey)) {
            Map<String, String> header = new HashMap<>();
            try {
                // With the interface-protection feature, or with the specific base version checked
                // here, ApiRequestUtil adds the secure headers. Otherwise an HMAC-SHA256 over the
                // method, URL and empty body goes into X-Client-Sign.
                if ((SdkMgr.getInst() != null
                        && (SdkMgr.getInst().hasFeature("FEATURE_HAS_INTERFACE_PROTECTION") || "1.8.5".equalsIgnoreCase(SdkMgr.getBaseVersion())))) {
                    ApiRequestUtil.addSecureHeader(header, clientKey, item.method, finalUrl, "", true);
                } else {
                    String signSrc = Crypto.getSignSrc(item.method, finalUrl, "");
                    String signature = Crypto.hmacSHA256Signature(clientKey, signSrc);
                    header.put("X-Client-Sign", signature);
                }
            } catch (Exception e) {
                // A signing failure is only logged. The headers collected so far are still
                // attached and the request is still sent.
                UniSdkUtils.d(TAG, "hmacSHA256Signature exception:" + e.getMessage());
            }
            item.setHeaders(header);
        } else {
            UniSdkUtils.d(TAG, "JF_CLIENT_KEY empty");
        }
        // Items go to the shared queue named "UniSDK".
        HTTPQueue queue = HTTPQueue.getInstance("UniSDK");
        queue.addItem(item);
    }

    /**
     * Runs the shell command getprop and returns its first line, trimmed. If there is no output,
     * readLine returns null and the resulting exception is caught, so the result is "". The
     * process is destroyed after reading, even when reading fails.
     */
    public static String getSystemProperty(String propName) {
        String line = "";

        try {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            try (BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024)) {
                line = input.readLine().trim();
            } finally {
                p.destroy();
            }
        } catch (Exception ex) {
            UniSdkUtils.e("getSystemProperty", ex.getMessage());
        }

        return line;
    }

    /**
     * Callers must pass an Activity, since the Context is cast before posting.
     */
    private void runOnUiThread(Runnable runnable, Context context) {
        ((Activity) context).runOnUiThread(runnable);
    }

    /**
     * Uses form encoding, so for example "Pixel 7" becomes "Pixel+7". Null becomes "", and the raw
     * value is returned if encoding throws.
     */
    private static String encodeParam(String param) {
        if (param == null) {
            return "";
        }
        try {
            return URLEncoder.encode(param, "UTF-8");
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "encodeParam exception: " + e.getMessage());
        }
        return param;
    }

    /**
     * Reads GL_RENDERER through GL10. An EGL context already current on the calling thread is
     * reused. Otherwise an OpenGL ES 2 context is created on a 100x100 pbuffer and made current.
     * Any failure yields "". The finally block releases only what this method set up, apart from
     * the display.
     */
    private String getGLRenderer(Context context) {
        EGL10 egl = null;
        EGLDisplay dpy = EGL10.EGL_NO_DISPLAY;
        EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
        EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;
        boolean needDestroyContext = false;
        boolean needTerminate = false;

        String renderer = "";
        try {
            if (context == null) {
                return renderer;
            }
            egl = (EGL10) EGLContext.getEGL();
            dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (dpy == EGL10.EGL_NO_DISPLAY) {
                LogModule.i(TAG, "DeviceInfoDataCenter [initGPUInfo] eglGetDisplay failed");
                return renderer;
            }
            // needTerminate is set only after eglInitialize succeeds, so finally never terminates
            // a display that was not initialized.
            int versions[] = new int[2];
            if (!egl.eglInitialize(dpy, versions)) {
                LogModule.i(TAG, "DeviceInfoDataCenter [initGPUInfo] eglInitialize failed");
                return renderer;
            }
            needTerminate = true;
            // Any 8-bit RGBA config without depth or stencil is enough here, because the context
            // is used only to query a string.
            int[] configAttribs = {
                    EGL10.EGL_DEPTH_SIZE, 0,
                    EGL10.EGL_STENCIL_SIZE, 0,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_NONE
            };
            int surfaceAttribs[] = {
                    EGL10.EGL_WIDTH, 100,
                    EGL10.EGL_HEIGHT, 100,
                    EGL10.EGL_NONE
            };
            int[] num_config = new int[1];
            // The first call passes a null array and only counts matching configs. The second
            // fills an array of that size, and configs[0] is used.
            if (!egl.eglChooseConfig(dpy, configAttribs, null, 0, num_config)) {
                LogModule.i(TAG, "DeviceInfoDataCenter [initGPUInfo] eglChooseConfig failed");
                return renderer;
            }
            int numConfigs = num_config[0];

            if (numConfigs <= 0) {
                return renderer;
            }
            EGLConfig[] configs = new EGLConfig[numConfigs];

            if (!egl.eglChooseConfig(dpy, configAttribs,
                    configs, numConfigs, num_config)) {
                LogModule.i(TAG, "DeviceInfoDataCenter [initGPUInfo] eglChooseConfig#2 failed");
                return renderer;
            }
            EGLConfig config = configs[0];

            // EGL_CONTEXT_CLIENT_VERSION = 2
            int[] attrList = {
                    0x3098, 2,
                    EGL10.EGL_NONE
            };
            // A context that is already current is read from directly. needDestroyContext stays
            // false, so that context is left bound and alive.
            eglContext = egl.eglGetCurrentContext();
            if (eglContext == EGL10.EGL_NO_CONTEXT) {
                // No current context: create a temporary one bound to a small pbuffer
                LogModule.i(TAG, "DeviceInfoDataCenter [initGPUInfo] mEGLContext= EGL_NO_CONTEXT");
                eglContext = egl.eglCreateContext(dpy, config,
                        EGL10.EGL_NO_CONTEXT, attrList);
                // The flag is set as soon as creation succeeds. If the pbuffer or eglMakeCurrent
                // then fails, the early return still reaches finally, which destroys the context.
                if (eglContext != null && eglContext != EGL10.EGL_NO_CONTEXT) {
                    needDestroyContext = true;
                }
                eglSurface = egl.eglCreatePbufferSurface(dpy, config, surfaceAttribs);
                if (eglSurface == EGL10.EGL_NO_SURFACE) {
                    LogModule.i(TAG, "DeviceInfoDataCenter [initGPUInfo] mEGLSurface=" + EGL10.EGL_NO_SURFACE + ", call eglDestroyContext");
                    return renderer;
                }
                if (!egl.eglMakeCurrent(dpy, eglSurface, eglSurface, eglContext)) {
                    LogModule.i(TAG, "DeviceInfoDataCenter [initGPUInfo] egl error=" + egl.eglGetError());
                    return renderer;
                }
            }

            GL10 es = (GL10) eglContext.getGL();
            renderer = es.glGetString(GL10.GL_RENDERER);
            UniSdkUtils.i(TAG, "getGLRenderer: " + renderer);
        } catch (Exception e) {
            UniSdkUtils.i(TAG, "DeviceInfoDataCenter [initGPUInfo] Exception=" + e.toString());
            e.printStackTrace();
            return "";
        } finally {
            // Teardown order matters: the context is unbound before the surface and context are
            // destroyed, and the display is terminated last. Teardown errors are only logged and
            // do not change the returned renderer.
            if (egl != null && dpy != EGL10.EGL_NO_DISPLAY) {
                try {
                    if (needDestroyContext) {
                        egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                    }
                    if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
                        egl.eglDestroySurface(dpy, eglSurface);
                    }
                    if (needDestroyContext) {
                        egl.eglDestroyContext(dpy, eglContext);
                    }
                    if (needTerminate) {
                        egl.eglTerminate(dpy);
                    }
                } catch (Exception e) {
                    UniSdkUtils.i(TAG, "DeviceInfoDataCenter [initGPUInfo] release EGL Exception=" + e.toString());
                }
            }
        }
        return renderer;
    }

    /**
     * Joins the two bounds, for example "0.3GHz-2.8GHz". If either bound could not be read, the
     * result is "".
     */
    private String getCPUFreqGHz() {
        String minFreq = getCPUMinFreqGHz();
        String maxFreq = getCPUMaxFreqGHz();
        if (TextUtils.isEmpty(minFreq) || TextUtils.isEmpty(maxFreq)) {
            return "";
        }
        return minFreq + "-" + maxFreq;
    }

    /**
     * Checks cores 0 to count-1 and skips any core whose cpuinfo_min_freq file is missing. A core
     * whose value cannot be parsed is logged and skipped, and the smallest remaining kHz value is
     * kept. For example, "300000\n" parses to 300000 kHz and is shown as "0.3GHz".
     */
    private String getCPUMinFreqGHz() {
        Integer cpuMinFreqKHz = -1;
        try {
            int cpuCoreNum = getNumberOfCPUCores();
            if (cpuCoreNum > 0) {
                int i = 0;
                for (i = 0; i < cpuCoreNum; i++) {
                    String filePath = SYM_DEVICES_SYSTEM_CPU + "cpu" + i + "/cpufreq/cpuinfo_min_freq";
                    File freqFile = new File(filePath);
                    if (freqFile.exists()) {
                        byte[] buffer = new byte[128];
                        FileInputStream stream = new FileInputStream(freqFile);
                        try {
                            stream.read(buffer);
                            int endIndex = 0;
                            // Keeps only the leading digits, so the trailing newline is dropped. A
                            // file with no leading digits gives an empty string, which makes
                            // parseInt throw; that core is skipped.
                            while (endIndex < buffer.length && buffer[endIndex] >= '0'
                                    && buffer[endIndex] <= '9') {
                                endIndex++;
                            }
                            String freqString = new String(buffer, 0, endIndex);
                            Integer cpuCurrMinFreqKHz = Integer.parseInt(freqString);
                            // Keeps the smallest per-core minimum as the lower bound.
                            if (-1 == cpuMinFreqKHz || cpuCurrMinFreqKHz < cpuMinFreqKHz) {
                                cpuMinFreqKHz = cpuCurrMinFreqKHz;
                            }
                        } catch (NumberFormatException e) {
                            LogModule.w(TAG, "DeviceInfoDataCenter [getCPUMinFreqKHz] NumberFormatException=" + e.toString());
                            e.printStackTrace();
                        } catch (Exception e) {
                            LogModule.w(TAG, "DeviceInfoDataCenter [getCPUMinFreqKHz] Exception1=" + e.toString());
                            e.printStackTrace();
                        } finally {
                            // The stream is closed in finally, so every opened per-core file is
                            // closed even when parsing fails.
                            stream.close();
                        }
                    }
                }
            }
        } catch (IOException e) {
            LogModule.w(TAG, "DeviceInfoDataCenter [getCPUMinFreqKHz] IOException=" + e.toString());
            e.printStackTrace();
            cpuMinFreqKHz = -1;
        } catch (Exception e) {
            LogModule.w(TAG, "DeviceInfoDataCenter [getCPUMinFreqKHz] Exception2=" + e.toString());
            e.printStackTrace();
            cpuMinFreqKHz = -1;
        }

        String cpuFreqString;
        if (-1 == cpuMinFreqKHz) {
            cpuFreqString = "";
        } else {
            // kHz divided by one million gives GHz with one decimal, formatted in the default
            // locale. -1 means no core was read and gives "".
            cpuFreqString = String.format("%.1f", cpuMinFreqKHz / 1000000.0) + "GHz";
        }
        return cpuFreqString;
    }

    /**
     * Reads cpuinfo_max_freq for each core and keeps the largest value. Starting from -1 means the
     * first real reading always replaces it. For example, 2841600 kHz becomes 2.8416 and is shown
     * as "2.8GHz".
     */
    private String getCPUMaxFreqGHz() {
        Integer cpuMaxFreqKHz = -1;
        try {
            int cpuCoreNum = getNumberOfCPUCores();
            if (cpuCoreNum > 0) {
                int i = 0;
                for (i = 0; i < cpuCoreNum; i++) {
                    String filePath = SYM_DEVICES_SYSTEM_CPU + "cpu" + i + "/cpufreq/cpuinfo_max_freq";
                    File freqFile = new File(filePath);
                    if (freqFile.exists()) {
                        byte[] buffer = new byte[128];
                        FileInputStream stream = new FileInputStream(freqFile);
                        try {
                            stream.read(buffer);
                            int endIndex = 0;
                            while (endIndex < buffer.length && buffer[endIndex] >= '0'
                                    && buffer[endIndex] <= '9') {
                                endIndex++;
                            }
                            String freqString = new String(buffer, 0, endIndex);
                            Integer cpuCurrMaxFreqKHz = Integer.parseInt(freqString);
                            // Equal readings from several cores leave the maximum unchanged, so
                            // duplicates have no effect.
                            if (cpuCurrMaxFreqKHz > cpuMaxFreqKHz) {
                                cpuMaxFreqKHz = cpuCurrMaxFreqKHz;
                            }
                        } catch (NumberFormatException e) {
                            LogModule.w(TAG, "DeviceInfoDataCenter [getCPUMaxFreqKHz] NumberFormatException=" + e.toString());
                            e.printStackTrace();
                        } catch (Exception e) {
                            LogModule.w(TAG, "DeviceInfoDataCenter [getCPUMaxFreqKHz] Exception=" + e.toString());
                            e.printStackTrace();
                        } finally {
                            stream.close();
                        }
                    }
                }
            }
        } catch (IOException e) {
            LogModule.w(TAG, "DeviceInfoDataCenter [getCPUMaxFreqKHz] IOException=" + e.toString());
            e.printStackTrace();
            cpuMaxFreqKHz = -1;
        } catch (Exception e) {
            LogModule.w(TAG, "DeviceInfoDataCenter [getCPUMaxFreqKHz] Exception2=" + e.toString());
            e.printStackTrace();
            cpuMaxFreqKHz = -1;
        }

        String cpuFreqString;
        if (-1 == cpuMaxFreqKHz) {
            cpuFreqString = "";
        } else {
            cpuFreqString = String.format("%.1f", cpuMaxFreqKHz / 1000000.0) + "GHz";
        }
        return cpuFreqString;
    }

    /**
     * Accepts entries named "cpu" followed by digits, such as "cpu0" or "cpu7". Names like
     * "cpufreq" or "cpuidle" are rejected at their first non-digit character.
     */
    private static final FileFilter CPU_FILTER = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            if (pathname == null || !pathname.exists()) {
                return false;
            }
            String path = pathname.getName();
            if (!TextUtils.isEmpty(path) && path.startsWith("cpu")) {
                for (int i = 3; i < path.length(); i++) {
                    if (path.charAt(i) < '0' || path.charAt(i) > '9') {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Counts the matching entries under the sysfs cpu directory. If listFiles returns null, the
     * resulting NullPointerException is caught. Any failure returns -1, and both frequency readers
     * treat a count of zero or less as nothing to read.
     */
    public int getNumberOfCPUCores() {
        try {
            File dir = new File(SYM_DEVICES_SYSTEM_CPU);
            File[] files = dir.listFiles(CPU_FILTER);
            return files.length;
        } catch (SecurityException e) {
            LogModule.w(TAG, "DeviceInfoDataCenter [getNumberOfCPUCores] SecurityException=" + e.toString());
            e.printStackTrace();
        } catch (NullPointerException e) {
            LogModule.w(TAG, "DeviceInfoDataCenter [getNumberOfCPUCores] NullPointerException=" + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            LogModule.w(TAG, "DeviceInfoDataCenter [getNumberOfCPUCores] Exception=" + e.toString());
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Takes the second whitespace-separated field of the first line of /proc/meminfo as kB. It
     * divides by 1024 for MB, then rounds MB/1000 up to whole GB. For example, 7812500 kB gives
     * 7629 MB, then 7.629, which is shown as "8GB". An unreadable or unparseable file gives "".
     */
    public String getTotalMemory() {
        Long memTotalMB = -1L;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            // first line is "MemTotal: <value> kB"
            String line = reader.readLine();
            if (!TextUtils.isEmpty(line)) {
                String[] fields = line.split("\\s+");
                if (fields != null && fields.length > 1) {
                    memTotalMB = Long.parseLong(fields[1]) / 1024;
                }
            }
        } catch (IOException e) {
            LogModule.w(TAG, "DeviceInfoDataCenter [getTotalMemory] IOException=" + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            LogModule.w(TAG, "DeviceInfoDataCenter [getTotalMemory] Exception=" + e.toString());
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    LogModule.w(TAG, "DeviceInfoDataCenter [getTotalMemory] Exception2=" + e.toString());
                    e.printStackTrace();
                }
            }
        }

        String memString;
        if (-1 == memTotalMB) {
            memString = "";
        } else {
            memString = (int) Math.ceil(memTotalMB / 1000.0) + "GB";
        }
        return memString;
    }

    /**
     * Reads ro.board.platform in-process through reflection on android.os.SystemProperties.get,
     * rather than through a getprop process. Any reflection or invocation failure leaves the
     * result as "".
     */
    private String getRoBoardPlatform() {
        String cpuPlatform = "";
        try {
            Class<?> proClass = Class.forName("android.os.SystemProperties");
            Method method = proClass.getMethod("get", String.class);
            Object res = method.invoke(null, "ro.board.platform");
            if (res != null) {
                cpuPlatform = (String) res;
            }

        } catch (Exception e) {
            LogModule.w(TAG, "DeviceInfoDataCenter [getRoBoardPlatform] Exception=" + e.toString());
            e.printStackTrace();
        }

        return cpuPlatform;
    }

}
