/*
 * Serves location requests that arrive as JSON through extendFunc. Each request is handed to a
 * worker-thread Handler, validated, cached in fields, and then answered once a single AMap fix
 * arrives; if no location permission is held, the permission is requested first. When the fix
 * arrives, doAfterLocationReturn either runs the pending method at once or schedules a short timer
 * recheck, and doItDirectly passes the fix to the builders that accept the method id. The builders
 * merge the AMap fix with the newest valid Android last-known fix into one payload; some return it
 * straight through extendFuncCall, others hand it to a main-thread Handler that runs
 * ConnectServTask to send it to the configured service and return the reply. The pending method
 * id, the in-progress flag and the last fixes are shared across these threads through instance
 * fields, and moving to the background makes the worker drop every queued message.
 */
package com.netease.ntunisdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.lbs.LegacyPermissionUtil;
import com.netease.ntunisdk.lbs.LocationReporter;
import com.netease.ntunisdk.modules.personalinfolist.HookManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 高德定位
 */
public class SdkAmapLocation extends SdkBase implements AMapLocationListener, LocationListener {

    private static final String TAG = "UniSDK AmapLocation";
    /**
     * Value of the tag field that lets a request through workerExtendFunc even when its methodId
     * is not in sMethodSet.
     */
    private static final String TAG_LBS = "lbs";

    /**
     * Runs every location step on the worker looper, so permission checks, provider queries and
     * payload building stay off the main thread. It holds the instance weakly, so queued messages
     * do not keep a released instance alive; a cleared reference just logs and drops the message.
     */
    static class WorkerHandler extends Handler {

        private final WeakReference<SdkAmapLocation> mRef;

        WorkerHandler(Looper looper, SdkAmapLocation inst) {
            super(looper);
            mRef = new WeakReference<>(inst);
        }

        @Override
        public void handleMessage(Message msg) {
            SdkAmapLocation inst = mRef.get();
            if (null == inst) {
                UniSdkUtils.e(TAG, "null inst");
                return;
            }
            // Every message type is discarded while the app is in the background, including
            // delayed retries posted before sdkOnStop; they are not requeued after sdkOnResume.
            if (inst.mInBackground) {
                UniSdkUtils.w(TAG, "app not in foreground, lbs function will not work");
                return;
            }
            switch (msg.what) {
                case CODE_EXTEND_FUNC:
                    inst.workerExtendFunc((String) msg.obj);
                    break;
                case CODE_DIRECT_EXTEND:
                    // mCachedLocation is read when the delayed message is handled, not when it was
                    // posted, so a fix that arrived in the meantime is used.
                    inst.doItDirectly(inst.mCachedLocation, (String) msg.obj);
                    break;
                case CODE_AFTER_LOCATION_RETURN:
                    inst.doAfterLocationReturn((AMapLocation) msg.obj, msg.arg1);
                    break;
                case CODE_DIRECT_GET_NEARBY:
                    // Paging request: reuses the fix saved by the previous nearby call, so every
                    // page of results is computed around the same point.
                    inst.doItDirectly(inst.mPreNearbyLocation, (String) msg.obj);
                    break;
            }
        }
    }

    /**
     * Starts network tasks from the main looper, because AsyncTask.execute has to be called on the
     * UI thread; each message carries a payload already built on the worker thread.
     */
    static class MainHandler extends Handler {

        private final WeakReference<SdkAmapLocation> mRef;

        MainHandler(Looper looper, SdkAmapLocation inst) {
            super(looper);
            mRef = new WeakReference<>(inst);
        }

        @Override
        public void handleMessage(Message msg) {
            SdkAmapLocation inst = mRef.get();
            if (null == inst) {
                UniSdkUtils.e(TAG, "null inst");
                return;
            }
            switch (msg.what) {
                case CODE_GET_NEIGHBOUR: {
                    // Example: with distance 500 and limit 20 set and the other paging values
                    // zero, the URL becomes X/v1/neighbor?distance=500&limit=20, and
                    // ConnectServTask then appends gameid.
                    ConnectServTask task = new ConnectServTask(inst, inst.getReqUrl() + "/neighbor" + inst.getNearbyQueryParam(),
                            METHOD_GET_NEARBY);
                    task.execute((JSONObject) msg.obj);
                    break;
                }
                case CODE_REPORT_LOC: {
                    // A null method id makes onPostExecute skip its callback, so the server reply
                    // to a location report never reaches the caller.
                    ConnectServTask task = new ConnectServTask(inst, inst.getReqUrl() + "/location", null);
                    task.execute((JSONObject) msg.obj);
                    break;
                }
                case CODE_PERFORM_OTHER_METHOD: {
                    JSONObject obj = (JSONObject) msg.obj;
                    String methodId = obj.optString("methodId");
                    // The payload's methodId becomes the path segment; performOtherExtendMethod
                    // has already put mCachedServerName there for lbsCommonReq, so serverName
                    // "rank" gives X/v1/rank.
                    ConnectServTask task = new ConnectServTask(inst, inst.getReqUrl() + '/' + methodId, methodId);
                    task.execute(obj);
                    break;
                }
            }
        }
    }

    /**
     * Created lazily for recheck scheduling and discarded by cancelTimerTask, because a cancelled
     * java.util.Timer cannot accept new tasks.
     */
    private Timer                          timer;

    /**
     * System location service used for provider listings, last-known fixes and the update
     * registrations made in startLocation.
     */
    private LocationManager                androidLocationManager;

    static final private String SDK_VER                = "6.5.0";
    static final private String CHANNEL                = "amap_location";
    private static final String SERV_API_VERSION       = "v1";

    /**
     * Candidate permissions; getRuntimePermissions narrows them to those declared in the manifest,
     * and holding either one is enough for hasOneLbsPermission.
     */
    private static final String[] needPermissions = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    /**
     * Any entry found as a substring of the upper-cased device description marks the device as
     * black-listed: startLocation then registers no Android providers, getAndroidLocation reads
     * only the network provider, and pre-M devices skip the permission request in
     * checkPermissions.
     */
    private static final String[] DEVICE_BLACK_LIST = {
            "GIONEE"
    };

    private static final String METHOD_SET_API_KEY = "setApiKey";
    private static final String METHOD_GET_LOCATION = "getLocation";
    private static final String METHOD_GET_NEARBY = "getNearby";
    private static final String METHOD_GET_NEARBY_REQ = "getNearbyReqInfo";
    private static final String METHOD_GET_REQ = "getReqInfo";
    private static final String METHOD_HAS_PERMISSION = "lbsAuthorization";
    private static final String METHOD_GOTO_LOCATION_SETTING = "gotoLocationSetting";
    private static final String METHOD_WEATHER = "weather";

    /**
     * Method ids the module recognises itself. workerExtendFunc rejects ids outside this set
     * unless the tag is lbs, and performOtherExtendMethod treats any id outside it as a server
     * call. The lookup is case-sensitive, while the per-method handlers compare with
     * equalsIgnoreCase.
     */
    private static final Set<String> sMethodSet = new HashSet<String>();
    static {
        sMethodSet.add(METHOD_SET_API_KEY);
        sMethodSet.add(METHOD_GET_LOCATION);
        sMethodSet.add(METHOD_GET_NEARBY);
        sMethodSet.add(METHOD_GET_NEARBY_REQ);
        sMethodSet.add(METHOD_GET_REQ);
        sMethodSet.add(METHOD_HAS_PERMISSION);
        sMethodSet.add(METHOD_GOTO_LOCATION_SETTING);
        sMethodSet.add(METHOD_WEATHER);
    }

    /**
     * Message codes 0, 2, 4 and 5 go to WorkerHandler; codes 6 to 8 go to MainHandler.
     */
    private static final int CODE_EXTEND_FUNC = 0;
    private static final int CODE_DIRECT_EXTEND = 2;
    private static final int CODE_DIRECT_GET_NEARBY = 4;
    private static final int CODE_AFTER_LOCATION_RETURN = 5;
    private static final int CODE_GET_NEIGHBOUR = 6;
    private static final int CODE_REPORT_LOC = 7;
    private static final int CODE_PERFORM_OTHER_METHOD = 8;

    /**
     * Cached result of getRuntimePermissions; null means it has not been computed yet.
     */
    private String[] runtimePermissions = null;
    // 权限请求码，需落在16位范围内
    private static final int CODE_REQ_PERMISSION = Math.abs(256196966) % 65535;

    private AMapLocationClient locationClient = null;

    /**
     * Request parameters copied from the latest workerExtendFunc call and read later, when
     * payloads, query strings and ConnectServTask URLs are built; a new call overwrites them even
     * while an earlier request is still waiting for a fix.
     */
    private String mServerId;
    /**
     * Method id waiting for a location fix; empty means nothing is pending. It is set only when a
     * new location run starts and cleared whenever the pending method is answered.
     */
    private String mCachedMethodId = "";
    private String mCachedServerName;
    private String mCachedGameId;
    private int mDistance;
    private int mPeriod;
    private int mLimit;
    /**
     * A nonzero cursor marks a paging request, which reuses mPreNearbyLocation instead of a new
     * fix and is also sent as cursor in the query string.
     */
    private int mCursor;

    /**
     * Latest result passed to doAfterLocationReturn, null included; delayed CODE_DIRECT_EXTEND
     * messages answer with it.
     */
    private AMapLocation mCachedLocation = null;
    /**
     * Fix that was too inaccurate to use at once, kept so executeLocationReturn can resubmit it
     * when the recheck ends.
     */
    private AMapLocation recheckCachedLocation = null;

    /**
     * Point used by the last nearby or request-info call, so later pages (cursor nonzero) query
     * around the same point.
     */
    private AMapLocation mPreNearbyLocation = null;
    /**
     * Most recent recheck task; the timer that runs it is cancelled through cancelTimerTask.
     */
    private LocationCheckTimerTaskImpl locationTimerTask;

    private Handler mMainHandler;
    private Handler mWorkerHandler;

    /**
     * True from startLocation until stopLocation; while it is set, new calls do not start a run
     * but are retried later through CODE_DIRECT_EXTEND.
     */
    private boolean mInProcess = false;
    /**
     * Extra milliseconds a queued call waits while a run is active: 0 after a usable fix,
     * (maxReCheckTime + 1) * 1000 while rechecking.
     */
    private int mInProcessDelayExtend;
    /**
     * Cached answer to whether a location settings screen exists; null until gotoLocationSetting
     * first queries the package manager.
     */
    private Boolean canGotoLocationSetting = null;

    /**
     * Volatile, and also reached through synchronized accessors, because the public setter may be
     * called from any thread while initAmapLocation reads the key on the worker thread.
     */
    private volatile String apiKey;

    /**
     * Static, so a requestMethod from the latest call applies to every ConnectServTask that runs
     * afterwards until a later call replaces it; an empty value leaves the choice to
     * doInBackground.
     */
    private static String mCachedRequestMethod = null;

    /**
     * Extra top-level request keys (every key except query), merged into the next server payload
     * and then cleared by ConnectServTask.
     */
    private final Map<String, Object> mOtherParams = new HashMap<>();
    /**
     * Entries of the caller's query object, appended to the next server URL as &key=value pairs
     * and then cleared.
     */
    private final Map<String, Object> mOtherQueryParams = new HashMap<>();

    /**
     * 0 until startLocation reads the system property once; after that 1 if it read "true" and 2
     * otherwise. A value of 1 raises the recheck count from 1 to 4.
     */
    private int isByteCloudEnv;

    private boolean mInBlackList = false;
    /**
     * Set in sdkOnStop and cleared in sdkOnResume; checked by WorkerHandler and by
     * workerExtendFunc before any location work.
     */
    private boolean mInBackground = false;
    /**
     * 0 means not read yet; getTargetSdkVersion retries the lookup while the value stays 0.
     */
    private int  mTargetSdkVersion = 0;
    /**
     * Set once the AMap client has been built; stays false after a failed attempt, so the next
     * call retries.
     */
    private boolean inited = false;

    public SdkAmapLocation(Context ctx) {
        super(ctx);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
    }

    /**
     * Only prepares what later calls need: the location manager, both handlers and the black-list
     * flag. The AMap client itself is built lazily by the first location method. Any failure is
     * swallowed and the listener still receives 0; if the failure happened before the worker
     * handler existed, a later extendFunc logs that the SDK is not initialised.
     */
    @Override
    public void init(final OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "init");

        try {
            {
                androidLocationManager = (LocationManager) myCtx
                        .getSystemService(Context.LOCATION_SERVICE);
                // Worker thread from HandlerThreadUtil; the same looper also receives the Android
                // location updates registered in startLocation.
                mWorkerHandler = new WorkerHandler(HandlerThreadUtil.getWorkerThread().getLooper(), this);
                mMainHandler = new MainHandler(Looper.getMainLooper(), this);
                mInBlackList = isBlackListDeivces();
                UniSdkUtils.i(TAG, "this devices is in black-list? - " + mInBlackList);
            }

        } catch (Throwable e) {
            if (UniSdkUtils.isDebug) {
                e.printStackTrace();
            }
        }

        if (null != listener) {
            listener.finishInit(0);
        }

    }

    /**
     * Takes effect only if called before the first location method, because initAmapLocation
     * applies the key once and skips every later call after a successful init.
     */
    public synchronized  void setApiKey(String value){
        this.apiKey = value;
    }

    public synchronized String getApiKey(){
        return apiKey;
    }

    /**
     * Builds the AMap client on first use and registers this instance as its listener. Both
     * privacy flags are set before the client is constructed, and a stored API key is handed to
     * the client class only when it is non-empty. An exception leaves inited false, so the next
     * method call tries again.
     */
    private void initAmapLocation() {
        UniSdkUtils.d(TAG, "inited: " + inited);
        if (inited) return;
        try {
            UniSdkUtils.d(TAG, "start initAmapLocation");
            AMapLocationClient.updatePrivacyShow(myCtx, true, true);
            AMapLocationClient.updatePrivacyAgree(myCtx, true);
            String theDynamicApiKey = getApiKey();
            UniSdkUtils.d(TAG, "theDynamicApiKey set: " + !TextUtils.isEmpty(theDynamicApiKey));
            if (!TextUtils.isEmpty(theDynamicApiKey)) {
                AMapLocationClient.setApiKey(theDynamicApiKey);
            }
            locationClient = new AMapLocationClient(myCtx.getApplicationContext());

            locationClient.setLocationOption(getDefaultOption());
            locationClient.disableBackgroundLocation(true);

            locationClient.setLocationListener(this);
            inited = true;
            UniSdkUtils.d(TAG, "initAmapLocation");
        } catch (Exception e) {
            e.printStackTrace();
            inited = false;
        }
    }

    /**
     * Options for a single fix: high-accuracy mode without preferring GPS, a 10000 ms HTTP
     * timeout, a 2000 ms interval, address lookup, Wi-Fi scan and cached locations enabled,
     * sensors off, and the latest single fix requested. Mock locations are accepted only in debug
     * builds.
     */
    private AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mOption.setGpsFirst(false);
        mOption.setHttpTimeOut(10 * 1000);
        mOption.setInterval(2 * 1000);
        mOption.setNeedAddress(true);
        mOption.setOnceLocation(true);
        mOption.setOnceLocationLatest(true);
        // setLocationProtocol is static on AMapLocationClientOption, so this call sets the
        // protocol for the whole process rather than only for mOption.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        mOption.setSensorEnable(false);
        mOption.setWifiScan(true);
        mOption.setLocationCacheEnable(true);
        mOption.setMockEnable(UniSdkUtils.isDebug);
        return mOption;
    }

    @Override
    public String getLoginSession() {
        // 无登录功能，返回固定值
        return "not_login";
    }

    @Override
    public String getLoginUid() {
        return "";
    }

    @Override
    public void login() {

    }

    @Override
    public void checkOrder(OrderInfo info) {

    }

    @Override
    public void setFloatBtnVisible(boolean visible) {

    }

    @Override
    public void openManager() {

    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public void logout() {

    }



    /**
     * Needs a context, and otherwise just starts the location run; callers reach it only after at
     * least one location permission has been confirmed.
     */
    private void checkLbsOn() {
        if (null == myCtx) {
            UniSdkUtils.e(TAG, "invalid context");
            return;
        }

        startLocation();
    }

    /**
     * Starts one location run unless a run is already in progress or the client was never built;
     * the property read on the first call is cached in isByteCloudEnv. On devices not
     * black-listed, every enabled Android provider is also registered for updates every 800 ms on
     * the worker looper before the AMap client starts. A provider that throws is skipped without
     * affecting the others.
     */
    private void startLocation() {
        try {
            if (isByteCloudEnv == 0) {
                String property = getSystemProperty("persist.sys.byte_cloud_env");
                if ("true".equals(property)) {
                    isByteCloudEnv = 1;
                } else {
                    isByteCloudEnv = 2;
                }
            }
            UniSdkUtils.i(TAG, "isByteCloudEnv: " + isByteCloudEnv);
            // mInProcess is set before starting, so workerExtendFunc queues later calls instead of
            // starting a second run; stopLocation clears it.
            if (null != locationClient && !mInProcess) {
                UniSdkUtils.i(TAG, "startLocation");
                mInProcess = true;
                if (!mInBlackList) {
                    List<String> providers = androidLocationManager.getProviders(true);
                    if(providers != null && !providers.isEmpty()) {
                        for (String provider : providers) {
                            try {
                                UniSdkUtils.d(TAG, "startLocation -> tag: " + provider);
                                androidLocationManager.requestLocationUpdates(provider, 800, 0f, this,
                                        HandlerThreadUtil.getWorkerThread().getLooper());
                            } catch (Exception e) {
                                UniSdkUtils.e(TAG, "startLocation -> e: " + e);
                            }
                        }
                    }
                }
                // The result arrives in onLocationChanged(AMapLocation), which forwards it to the
                // worker thread.
                locationClient.startLocation();
            }
        } catch (Throwable t) {
            UniSdkUtils.e(TAG, "startLocation -> " + t);
        }
    }

    /**
     * Ends the current run: cancels any recheck timer, stops the AMap client and removes the
     * Android update registrations. mInProcess is cleared only when a client exists, which is also
     * the only case in which startLocation can set it.
     */
    private void stopLocation() {
        try {
            cancelTimerTask();
            if (null != locationClient) {
                UniSdkUtils.i(TAG, "stopLocation");
                locationClient.stopLocation();
                mInProcess = false;

                if (null != androidLocationManager) {
                    androidLocationManager.removeUpdates(this);
                }
            }
        } catch (Throwable t) {
            UniSdkUtils.e(TAG, "stopLocation -> " + t);
        }
    }

    /**
     * Releases the AMap client; after this startLocation does nothing, because it requires a
     * non-null client.
     */
    private void destroyLocation() {
        if (null != locationClient) {
            UniSdkUtils.i(TAG, "destroyLocation");
            locationClient.onDestroy();
            locationClient = null;
        }
    }

    /**
     * Stops and releases location before the base class exits; errors are only logged, so
     * super.exit always runs.
     */
    @Override
    public void exit() {
        try {
            stopLocation();
            destroyLocation();
        } catch (Throwable t) {
            UniSdkUtils.e(TAG, "exit -> t: " + t);
        }
        super.exit();
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return SDK_VER;
    }

    /**
     * Reports "6.5.0(2)", the channel version with a fixed suffix.
     */
    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion() + "(2)";
    }

    /**
     * Marks the app as backgrounded and stops any running location; work already queued on the
     * worker thread is discarded when it is handled.
     */
    @Override
    public void sdkOnStop() {
        UniSdkUtils.i(TAG, "onStop, all lbs function call will stop");
        mInBackground = true;
        stopLocation();
    }

    /**
     * Only clears the flag. A location run stopped by sdkOnStop is not restarted, so the caller
     * has to call again.
     */
    @Override
    public void sdkOnResume() {
        mInBackground = false;
    }

    /**
     * Every result returned to the caller gets a channel field set to "amap_location"; if jsonCfg
     * is not valid JSON it is forwarded unchanged.
     */
    @Override
    public void extendFuncCall(String jsonCfg) {
        try {
            JSONObject obj = new JSONObject(jsonCfg);
            obj.putOpt("channel", getChannel());
            jsonCfg = obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.extendFuncCall(jsonCfg);
    }

    /**
     * Answers the pending method with no AMap fix; acquireBaseLocationObject still consults
     * Android last-known fixes, so the caller gets either a location or respCode 1000.
     */
    private void doWhenPermissionDenied(String[] perms) {
        doItDirectly(null, mCachedMethodId);
        mCachedMethodId = "";
    }

    /**
     * Both maps are cleared first, so each call replaces the extras of the previous one. Every
     * top-level key except query lands in mOtherParams, standard ones such as methodId included;
     * ConnectServTask later skips any key the payload already has.
     */
    private void readOtherParams(JSONObject obj) {
        mOtherParams.clear();
        for (Iterator<?> itr = obj.keys(); itr.hasNext();) {
            final String key = String.valueOf(itr.next());
            if (TextUtils.equals("query", key)) {
                continue;
            }
            mOtherParams.put(key, obj.opt(key));
        }

        mOtherQueryParams.clear();
        JSONObject queryObj = obj.optJSONObject("query");
        if (null == queryObj) {
            return;
        }
        for (Iterator<?> itr = queryObj.keys(); itr.hasNext();) {
            final String key = String.valueOf(itr.next());
            mOtherQueryParams.put(key, queryObj.opt(key));
        }
    }

    /**
     * Queues the raw JSON for the worker thread; all parsing and validation happen in
     * workerExtendFunc. Calls made before init, when no worker handler exists, are logged and
     * dropped.
     */
    @Override
    public void extendFunc(String jsonCfg) {
        UniSdkUtils.i(TAG, "extendFunc: " + jsonCfg);
        if (null == mWorkerHandler) {
            UniSdkUtils.e(TAG, "sdk not init...");
            return;
        }
        Message msg = Message.obtain(mWorkerHandler, CODE_EXTEND_FUNC, jsonCfg);
        mWorkerHandler.sendMessage(msg);
    }

    /**
     * Handles a permission result, which arrives as a requestPermission call carrying this
     * module's channel. It consumes any such call but continues the flow only for
     * CODE_REQ_PERMISSION: with at least one location permission it starts the run for the pending
     * method, otherwise it answers that method without a fix. This work runs on the UI thread, not
     * the worker thread.
     */
    private boolean handlePermissionExtendFunc(String channel, String methodId, final JSONObject jsonObject) {
        if (CHANNEL.equals(channel) && "requestPermission".equals(methodId)) {
            ((Activity)myCtx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int requestCode = jsonObject.optInt("requestCode");
                    if (CODE_REQ_PERMISSION == requestCode) {
                        if (hasOneLbsPermission()) {
                            checkLbsOn();
                        } else {
                            doWhenPermissionDenied(null);
                        }
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Dispatches one caller request on the worker thread, and the order matters. Permission
     * results are handled first, then ids are validated, and setApiKey is answered before the
     * client is built so the key can still apply. Permission and settings queries return before
     * the background check. Only after that are request parameters cached and a location run
     * started or a retry queued. Malformed JSON is logged and dropped without a callback.
     */
    private void workerExtendFunc(String jsonCfg) {
        try {
            JSONObject configValue = new JSONObject(jsonCfg);

            String methodId = configValue.optString("methodId");
            if (handlePermissionExtendFunc(configValue.optString("channel"), methodId, configValue)) {
                return;
            }

            String moduleTag = configValue.optString("tag");
            if (TextUtils.isEmpty(methodId)) {
                UniSdkUtils.e(TAG, "invalid methodId");
                return;
            }
            // Accepted when the tag is lbs (in any case) or the id is in sMethodSet. Example:
            // methodId "ranking" with tag "lbs" passes and later goes to performOtherExtendMethod,
            // while the same id without that tag is rejected.
            if (!(!TextUtils.isEmpty(moduleTag) && TAG_LBS.equalsIgnoreCase(moduleTag))
                    && !sMethodSet.contains(methodId)) {
                UniSdkUtils.e(TAG, "invalid method tag");
                return;
            }
            if (METHOD_SET_API_KEY.equalsIgnoreCase(methodId)) {
                String apiKey = configValue.optString("apiKey");
                setApiKey(apiKey);
                configValue.putOpt("respCode", 0);
                configValue.putOpt("respMsg", "suc");
                extendFuncCall(configValue.toString());
                return;
            }
            // Comes after the setApiKey branch, so a key sent first is applied when the client is
            // built here.
            initAmapLocation();
            if (METHOD_HAS_PERMISSION.equalsIgnoreCase(methodId)) {
                returnPermissionEnable(configValue);
                return;
            } else if (METHOD_GOTO_LOCATION_SETTING.equalsIgnoreCase(methodId)) {
                gotoLocationSetting(configValue);
                return;
            }
            if (mInBackground) {
                // app 没有在前台
                UniSdkUtils.w(TAG, "app not in foreground, lbs function will not work");
                return;
            }
            // A non-empty token is stored as a global property; ConnectServTask reads it when it
            // is constructed, and getNearby requests return no data without one.
            String token = configValue.optString("token");
            if (! TextUtils.isEmpty(token)) {
                // 如果有传token
                SdkMgr.getInst().setPropStr("X-LBS-TOKEN", token);
            }
            String permissionTips = configValue.optString("tips");
            if (!TextUtils.isEmpty(permissionTips)) {
                // 启用SDK默认的权限弹窗
                SdkMgr.getInst().setPropInt("ENABLE_UNISDK_PERMISSION_TIPS", 1);
                // 默认弹窗需要显示的文案
                SdkMgr.getInst().setPropStr("UNISDK_LBS_PERMISSION_TIPS", permissionTips);
            }
            // Missing paging values read as 0, which getNearbyQueryParam leaves out of the query
            // string.
            mDistance = configValue.optInt("distance");
            mPeriod = configValue.optInt("period");
            mLimit = configValue.optInt("limit");
            mCursor = configValue.optInt("cursor");
            // serverid defaults to "0", which is also left out of the query; a missing gameid
            // stays null, so getMyInnerGameId falls back to global properties.
            mServerId = configValue.optString("serverid", "0");
            mCachedServerName = configValue.optString("serverName");
            mCachedGameId = configValue.optString("gameid", null);
            mCachedRequestMethod = configValue.optString("requestMethod");
            readOtherParams(configValue);

            // Paging shortcut, taken only when the cursor is nonzero, a previous nearby point
            // exists and mCachedMethodId still holds getNearby, that is, a nearby request is still
            // pending. The new method id is then answered from mPreNearbyLocation without starting
            // location.
            if ((0 != mCursor) && (null != mPreNearbyLocation) && METHOD_GET_NEARBY.equalsIgnoreCase(mCachedMethodId)) {
                UniSdkUtils.i(TAG, "directly GET_NEARBY");
                Message msg = Message.obtain();
                msg.what = CODE_DIRECT_GET_NEARBY;
                msg.obj = methodId;
                mWorkerHandler.sendMessage(msg);
            } else {
                UniSdkUtils.i(TAG, "mInProcess=" + mInProcess);

                // With no run in progress this call becomes the pending method and starts one;
                // mCachedMethodId is overwritten only here.
                if (!mInProcess) {
                    mCachedMethodId = methodId;
                    startLocationMethod(true);
                } else {
                    Message msg = Message.obtain();
                    msg.what = CODE_DIRECT_EXTEND;
                    msg.obj = methodId;
                    // Retry delay while a run is active: 100 ms once a fix is cached, otherwise
                    // mInProcessDelayExtend + 1200 ms, for example 1200 ms when the extension is
                    // 0. The retried call does not wait for a fix of its own; it is answered with
                    // whatever mCachedLocation holds when the retry runs, possibly null.
                    long delayTime = null == mCachedLocation ? (mInProcessDelayExtend + 1200) : 100;
                    mWorkerHandler.sendMessageDelayed(msg, delayTime);
                }
            }
        } catch (JSONException e) {
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }

    }

    /**
     * Keeps only the location permissions the manifest declares, in needPermissions order; if none
     * are declared or the package lookup fails, the full list is used. The result is cached for
     * later calls.
     */
    private String[] getRuntimePermissions() {
        if (null == runtimePermissions) {
            try {
                PackageInfo packageInfo = myCtx.getPackageManager().getPackageInfo(myCtx.getPackageName(), PackageManager.GET_PERMISSIONS);
                if (null == packageInfo.requestedPermissions) {
                    runtimePermissions = needPermissions;
                } else {
                    Set<String> reqPermissionSet = new HashSet<>(Arrays.asList(packageInfo.requestedPermissions));
                    List<String> reqPermissionList = new LinkedList<>();
                    for (String permission : needPermissions) {
                        if (reqPermissionSet.contains(permission)) {
                            reqPermissionList.add(permission);
                        }
                    }
                    if (reqPermissionList.size() == 0) {
                        runtimePermissions = needPermissions;
                    } else {
                        runtimePermissions = reqPermissionList.toArray(new String[]{});
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (null == runtimePermissions) {
            runtimePermissions = needPermissions;
        }
        return runtimePermissions;
    }


    /**
     * One granted location permission is enough to start; otherwise the missing ones are requested
     * when request is true, and the pending method waits for the permission result.
     */
    private void startLocationMethod(boolean request) {
        UniSdkUtils.i(TAG, "startLocationMethod, needReq=" + request);
        if (hasOneLbsPermission()) {
            checkLbsOn();
        } else {
            if (request) {
                checkPermissions(getRuntimePermissions());
            }
        }
    }

    /**
     * True only when every permission passes checkPermission; an empty array yields true.
     */
    private boolean verifyPermissions(String[] perms) {
        UniSdkUtils.i(TAG, "verifyPermissions: " + Arrays.toString(perms));
        for (String perm : perms) {
            if (!checkPermission(perm)) {
                return false;
            }
        }
        return true;
    }

    /**
     * From API 19 it reads the secure location mode, and a missing setting counts as off; on older
     * releases any non-empty allowed-providers string counts as on.
     */
    @SuppressWarnings("deprecation")
    private boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(myCtx.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return !TextUtils.isEmpty(Settings.Secure.getString(myCtx.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so this returns true, and apps
     * targeting below 23 use the legacy check alone. Otherwise a permission counts as held only
     * when it is granted and no rationale is requested; a null context gives false.
     */
    private boolean checkPermission(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (getTargetSdkVersion() < Build.VERSION_CODES.M) {
            int result = -1;
            try {
                result = LegacyPermissionUtil.checkSelfPermission(myCtx, permission);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return PackageManager.PERMISSION_GRANTED == result;
        }

        return !(null == myCtx || PackageManager.PERMISSION_GRANTED !=
                LegacyPermissionUtil.checkSelfPermission(myCtx, permission) || LegacyPermissionUtil.shouldShowRequestPermissionRationale(
                    (Activity) myCtx, permission));
    }

    /**
     * Reads targetSdkVersion once and caches it; a failed lookup leaves 0, which every caller
     * treats as below API 23.
     */
    private int getTargetSdkVersion() {
        if (0 == mTargetSdkVersion) {
            try {
                mTargetSdkVersion = myCtx.getPackageManager().getPackageInfo(myCtx.getPackageName(), 0)
                        .applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return mTargetSdkVersion;
    }

    /**
     * Collects each permission that is not granted or for which a rationale would be shown; myCtx
     * must be an Activity for the rationale check.
     */
    private List<String> findDeniedPermissions(String[] permissions) {
        UniSdkUtils.i(TAG, "findDeniedPermissions");
        List<String> deniedList = new ArrayList<>();
        for (String per : permissions) {
            if (PackageManager.PERMISSION_GRANTED != LegacyPermissionUtil.checkSelfPermission(myCtx, per)
                    || LegacyPermissionUtil.shouldShowRequestPermissionRationale((Activity) myCtx, per)) {
                deniedList.add(per);
            }
        }
        return deniedList;
    }

    /**
     * Decides how to continue when no location permission is held. On black-listed devices below
     * API 23, or when the app targets below 23, the pending method is answered at once without an
     * AMap fix. Otherwise the denied permissions are requested with this module's channel and
     * CODE_REQ_PERMISSION, the pair handlePermissionExtendFunc accepts. If nothing is found
     * denied, no request is sent and the pending method stays set.
     */
    private void checkPermissions(String... permissions) {

        UniSdkUtils.i(TAG, "checkPermissions");

        List<String> deniedList = findDeniedPermissions(permissions);

        UniSdkUtils.i(TAG, "checkPermissions: " + deniedList);

        if (mInBlackList && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            doItDirectly(null, mCachedMethodId);
            mCachedMethodId = "";
        } else if (getTargetSdkVersion() < Build.VERSION_CODES.M) {
            doItDirectly(null, mCachedMethodId);
            mCachedMethodId = "";
        } else if (deniedList.size() > 0) {
            String[] permArray = deniedList.toArray(new String[]{});
            try {
                {
                    LbsPermissionUtil.toReqPermissionWithPermissionKit(CHANNEL, (Activity) myCtx,
                            CODE_REQ_PERMISSION, permArray);
                }

            } catch (JSONException e) {
                UniSdkUtils.e(TAG, "checkPermissions -> e: " + e.getMessage());
            }
        }
    }

    /**
     * Answers methodId with the given fix, which may be null; callers clear mCachedMethodId
     * afterwards when it was the pending method.
     */
    private void doItDirectly(AMapLocation location, String methodId) {
        UniSdkUtils.i(TAG, "doItDirectly: " + methodId);
        if (UniSdkUtils.isDebug) {
            UniSdkUtils.i(TAG, "doItDirectly -> location: " + location); // 仅在debug模式打印用户位置
        }
        //依次尝试各接口并返回结果
        returnLocation(location, methodId);
        // Each helper checks methodId itself, so only the matching one acts.
        // performOtherExtendMethod takes "weather" and any id outside sMethodSet.
        getNearby(location, methodId);
        getNearbyReqInfo(location, methodId);
        performOtherExtendMethod(location, methodId);

        // Every call is reported, with 0,0 coordinates when no AMap fix is given, and with
        // checkValid's verdict on the AMap fix alone.
        LocationReporter.reportLocation("LocationManager.getLastKnownLocation & gaode", methodId,
                (null != location) ? location.getLongitude() : 0,
                (null != location) ? location.getLatitude() : 0,
                checkValid(location)
        );
    }

    /**
     * Handles each AMap callback on the worker thread. Every result, null included, replaces
     * mCachedLocation, but further work happens only with a non-null fix and a pending method.
     * recheckEnded is 1 when the result was posted by executeLocationReturn and 0 for a fresh
     * callback.
     */
    private void doAfterLocationReturn(final AMapLocation location, int recheckEnded) {
        try {
            mCachedLocation = location;

            if (null != location && !TextUtils.isEmpty(mCachedMethodId)) {
                mInProcessDelayExtend = 0;

                UniSdkUtils.i(TAG, "this is method task");

                // arg1 为 1 表示复查结束，需立即执行
                boolean immediately = recheckEnded == 1;
                // A fresh fix runs at once when it passes checkValid or, failing that, when a
                // valid Android last-known fix exists. Example: an AMap accuracy of 8000 m with a
                // 40 m network fix still runs now, and the payload then carries only the Android
                // entry.
                if (!immediately) {
                    if (checkValid(location)) { // 精度较高,可直接使用
                        immediately = true;
                    } else { // 精度太低
                        UniSdkUtils.d(TAG, "gaode location is invalid");
                        // 使用android定位再校验一次精度
                        if (checkValid(getAndroidLocation())) {
                            immediately = true;
                        } else {
                            UniSdkUtils.d(TAG, "android location is invalid");
                        }
                    }
                }

                UniSdkUtils.i(TAG, "executeNow: " + immediately);

                if (immediately) {
                    // stopLocation runs first so mInProcess and the timer are cleared before the
                    // method is answered; a call arriving afterwards starts a new run.
                    stopLocation();
                    doItDirectly(location, mCachedMethodId);
                    mCachedMethodId = "";
                } else {
                    // 定时检测android定位，直至得到准确位置
                    recheckCachedLocation = location;
                    // No usable fix yet: the inaccurate AMap fix is kept, and a recheck task is
                    // scheduled every second after a 1 s delay with maxReCheckTime as its count.
                    if (timer == null) {
                        timer = new Timer();
                    }
                    // Example: isByteCloudEnv 1 gives 4 rechecks and an extension of 5000 ms; any
                    // other value gives 1 recheck and 2000 ms.
                    int maxReCheckTime = isByteCloudEnv == 1 ? 4 : 1;
                    UniSdkUtils.i(TAG, "maxRecheckTimes: " + maxReCheckTime);
                    mInProcessDelayExtend = (maxReCheckTime+1) * 1000;
                    locationTimerTask = new LocationCheckTimerTaskImpl(this, maxReCheckTime);
                    timer.schedule(locationTimerTask, 1000, 1000);
                }
            }
        } catch (Throwable t) {
            UniSdkUtils.e(TAG, "doAfterLocationReturn -> t: "+ t);
        }
    }

    /**
     * Resubmits the fix saved for recheck to the worker with arg1 = 1, so doAfterLocationReturn
     * runs the pending method whatever its accuracy, provided that fix is non-null. Errors such as
     * a missing handler are only logged.
     */
    protected void executeLocationReturn() {
        try {
            Message msg = Message.obtain(mWorkerHandler, CODE_AFTER_LOCATION_RETURN, recheckCachedLocation);
            msg.arg1 = 1;
            mWorkerHandler.sendMessage(msg);
        } catch (Throwable t) {
            UniSdkUtils.e(TAG, "executeLocationReturn -> t: " + t);
        }
    }

    /**
     * AMap callback: it only logs and forwards the result, null included, to the worker thread
     * with arg1 = 0.
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        UniSdkUtils.i(TAG, "onLocationChanged: " + location);

        if (null != location) {
            UniSdkUtils.i(TAG, "onReceiveLocation: accuracy=" + location.getAccuracy());
            UniSdkUtils.i(TAG, "onReceiveLocation: lat=" + location.getLatitude());
            UniSdkUtils.i(TAG, "onReceiveLocation: log=" + location.getLongitude());
        }

        Message msg = Message.obtain(mWorkerHandler, CODE_AFTER_LOCATION_RETURN, location);
        mWorkerHandler.sendMessage(msg);
    }

    /**
     * Android provider updates are only logged; fixes from those providers are read later through
     * getLastKnownLocation in getAndroidLocation.
     */
    @Override
    public void onLocationChanged(Location location) {
        UniSdkUtils.i(TAG, "onLocationChanged: " + location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        UniSdkUtils.i(TAG, "onStatusChanged: " + provider + "/" + status + "/" + extras);
    }

    @Override
    public void onProviderEnabled(String provider) {
        UniSdkUtils.i(TAG, "onProviderEnabled: " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        UniSdkUtils.i(TAG, "onProviderDisabled: " + provider);
    }

    /**
     * singleRsp chooses WifiListUtil.acquireSingleWifiList2 over WifiListUtil.getArray, and every
     * caller here passes true. A JSON error leaves the payload without wifi.
     */
    private void appendWifiList(JSONObject payload, boolean singleRsp) {
        try {
            if (singleRsp) {
                payload.putOpt("wifi", WifiListUtil.acquireSingleWifiList2(myCtx));
            } else {
                payload.putOpt("wifi", WifiListUtil.getArray());
            }
        } catch (JSONException e) {
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }

        UniSdkUtils.i(TAG, "after appendWifiList: " + payload);
    }

    /**
     * Returns the newest valid last-known fix across enabled providers, compared by fix time, or
     * null if none is valid. Black-listed devices consult only the network provider, and a
     * provider that throws is skipped.
     */
    protected Location getAndroidLocation() {
        UniSdkUtils.i(TAG, "getAndroidLocation");
        Location bestLoc = null;
        List<String> providers = androidLocationManager.getProviders(true);
        if( providers != null && !providers.isEmpty() ) {
            for (String provider: providers) {
                if (! mInBlackList || provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                    // 如果不是黑名单
                    // 或者只在黑名单中使用基站定位
                    try {
                        Location location = androidLocationManager.getLastKnownLocation(provider);
                        if (checkValid(location)) {
                            if (null == bestLoc || bestLoc.getTime() < location.getTime()) {
                                bestLoc = location;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return bestLoc;
    }

    /**
     * Adds user and role fields from global properties, a fixed platform of android, and the
     * device model; a JSON error stops the method, leaving only the fields already added to the
     * payload.
     */
    private void appendOtherInfo(JSONObject payload) {
        try {
            JSONObject userObj = new JSONObject();
            userObj.putOpt("username", SdkMgr.getInst().getPropStr("FULL_UIN"));
            userObj.putOpt("udid", SdkMgr.getInst().getUdid());
            userObj.putOpt("uid", SdkMgr.getInst().getPropStr("UIN"));
            userObj.putOpt("roleid", SdkMgr.getInst().getPropStr("USERINFO_UID"));
            userObj.putOpt("rolename", SdkMgr.getInst().getPropStr("USERINFO_NAME"));
            userObj.putOpt("rolelevel", SdkMgr.getInst().getPropStr("USERINFO_GRADE"));
            payload.putOpt("user", userObj);

            JSONObject sysObj = new JSONObject();
            sysObj.putOpt("platform", "android");
            payload.putOpt("system", sysObj);

            // Joins manufacturer, brand and model with #, for example "M#B#X".
            payload.putOpt("model", Build.MANUFACTURER + '#' + Build.BRAND + '#' + Build.MODEL);
        } catch (JSONException e) {
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }
        UniSdkUtils.i(TAG, "after appendOtherInfo: " + payload);
    }

    /**
     * Builds the same neighbor URL that ConnectServTask would request, so it can be returned to
     * the caller: paging query, gameid, then the coordinates of the preferred location entry
     * (gaode before android). The coordinates are encrypted when the encrypt feature is on and
     * encryption succeeds. With no location entry the URL ends at gameid.
     */
    private void appendReqUrl(JSONObject payload, String methodId) {
        try {
            String rawUrl = getReqUrl() + "/neighbor" + getNearbyQueryParam();
            // As in ConnectServTask, the gameid opens the query when the paging part is empty.
            rawUrl += (rawUrl.contains("?") ? '&' : '?') + "gameid=" + getMyInnerGameId(mCachedGameId);
            JSONObject locationObj = payload.optJSONObject("location");
            String tag = getLocTag(locationObj);
            if (!TextUtils.isEmpty(tag)) {
                JSONObject locObj = locationObj.optJSONObject(tag);

                boolean needEncrypted = SdkMgr.getInst().hasFeature("ENABLE_LOCATION_ENCRYPT");  // support encryption
                if (needEncrypted) {
                    String result = encrypt(locObj.optDouble("lat") + "," + locObj.optDouble("log"));
                    if (!TextUtils.isEmpty(result)) {
                        rawUrl = rawUrl + "&encrypted=true&encrypted_lat_log=" + result;
                    } else {
                        rawUrl = rawUrl + "&lat=" + locObj.optDouble("lat") + "&log=" + locObj.optDouble("log");
                    }
                } else {
                    rawUrl = rawUrl + "&lat=" + locObj.optDouble("lat") + "&log=" + locObj.optDouble("log");
                }

            }
            // For getReqInfo the /neighbor segment is replaced by a different fixed segment; every
            // other id keeps it.
            payload.putOpt("reqUrl",
                    METHOD_GET_REQ.equalsIgnoreCase(methodId) ? rawUrl.replace("/neighbor", "/xxxxxx")
                            :  rawUrl);
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }
        UniSdkUtils.i(TAG, "after appendReqUrl: " + payload);
    }

    /**
     * Builds the common response: a location object holding an android entry for the newest valid
     * Android last-known fix and a gaode entry for a valid AMap fix, with respCode 0. When neither
     * is valid the response has respCode 1000 and no location. With needTopLevel the chosen
     * coordinates are also copied to the top of the location object.
     */
    private JSONObject acquireBaseLocationObject(AMapLocation aMapLocation, boolean needTopLevel) {
        UniSdkUtils.i(TAG, "acquireBaseLocationObject");
        JSONObject resultJsonObject = new JSONObject();

        UniSdkUtils.i(TAG, "before getAndroidLocation()");
        Location androidLocation = getAndroidLocation();
        UniSdkUtils.i(TAG, "after getAndroidLocation()-" + androidLocation);

        JSONObject locObj = new JSONObject();
        boolean foundValid = false;
        if (checkValid(androidLocation)) {
            foundValid = true;
            // As a side effect, a valid Android fix is also handed to LocationReporter.
            LocationReporter.setSecondaryLocation(androidLocation);

            try {
                JSONObject androidObj = new JSONObject();
                androidObj.putOpt("lat", androidLocation.getLatitude());
                androidObj.putOpt("log", androidLocation.getLongitude());
                androidObj.putOpt("accuracy", androidLocation.getAccuracy());
                androidObj.putOpt("provider", androidLocation.getProvider());
                locObj.putOpt("android", androidObj);

                if (needTopLevel) {
                    locObj.putOpt("lat", androidLocation.getLatitude());
                    locObj.putOpt("log", androidLocation.getLongitude());
                    locObj.putOpt("accuracy", androidLocation.getAccuracy());
                }
            } catch (Exception e) {
                UniSdkUtils.w(TAG, "" + e.getMessage());
            }

        }
        if (checkValid(aMapLocation)) {
            foundValid = true;

            try {
                JSONObject amapObj = new JSONObject();
                amapObj.putOpt("lat", aMapLocation.getLatitude());
                amapObj.putOpt("log", aMapLocation.getLongitude());
                amapObj.putOpt("addr", aMapLocation.getAddress());
                amapObj.putOpt("accuracy", aMapLocation.getAccuracy());
                locObj.putOpt("gaode", amapObj);

                // Written after the Android values, so when both fixes are valid the top-level
                // lat, log and accuracy come from the AMap fix; addr appears at top level only
                // from an AMap fix.
                if (needTopLevel) {
                    locObj.putOpt("lat", aMapLocation.getLatitude());
                    locObj.putOpt("log", aMapLocation.getLongitude());
                    locObj.putOpt("addr", aMapLocation.getAddress());
                    locObj.putOpt("accuracy", aMapLocation.getAccuracy());
                }
            } catch (Exception e) {
                UniSdkUtils.w(TAG, "" + e.getMessage());
            }
        }
        try {
            if (foundValid) {
                resultJsonObject.putOpt("location", locObj);
                resultJsonObject.putOpt("respCode", 0);
                resultJsonObject.putOpt("respMsg", "suc");
            } else {
                resultJsonObject.putOpt("respCode", 1000);
                resultJsonObject.putOpt("respMsg", "未获取到有效定位信息");
            }
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }

        UniSdkUtils.i(TAG, "base loc: " + resultJsonObject);

        return resultJsonObject;
    }

    /**
     * Answers getLocation (in any case) directly through extendFuncCall with top-level
     * coordinates; no network request is made.
     */
    private void returnLocation(AMapLocation aMapLocation, String methodId) {
        if (METHOD_GET_LOCATION.equalsIgnoreCase(methodId)) {
            UniSdkUtils.i(TAG, "returnLocation: " + aMapLocation);
            JSONObject resultJsonObject = acquireBaseLocationObject(aMapLocation, true);
            try {
                resultJsonObject.putOpt("methodId", METHOD_GET_LOCATION);
            } catch (JSONException e) {
                UniSdkUtils.w(TAG, "" + e.getMessage());
            }
            UniSdkUtils.i(TAG, "extendFuncCall: " + resultJsonObject);
            extendFuncCall(resultJsonObject.toString());
        }
    }

    /**
     * Builds the neighbor query from the paging fields, skipping any value equal to "0". Example:
     * distance 500, period 0, limit 20, cursor 0, serverid "7" gives
     * "?distance=500&limit=20&serverid=7". All zero gives an empty string, which is why later code
     * picks ? or & by checking for ?.
     */
    private String getNearbyQueryParam() {
        String[] nvList = new String[]{
                "distance", "" + mDistance,
                "period", "" + mPeriod,
                "limit", "" + mLimit,
                "cursor", "" + mCursor,
                "serverid", "" + mServerId
        };

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nvList.length; i += 2) {
            if ("0".equals(nvList[i + 1])) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(nvList[i]).append("=").append(nvList[i + 1]);
        }

        String queryStr = sb.toString();
        if (sb.length() > 0) {
            queryStr = '?' + queryStr;
        }

        return queryStr;
    }

    /**
     * Answers getNearby through the server. For a page (cursor nonzero) it keeps the previous
     * point; it then builds the base payload plus Wi-Fi and user info, remembers the point for
     * later pages, and hands the payload to the main thread. The payload is sent even when it
     * holds no location, and ConnectServTask then answers with respCode 1000.
     */
    private void getNearby(AMapLocation aMapLocation, String methodId) {
        if (METHOD_GET_NEARBY.equalsIgnoreCase(methodId)) {
            if ((0 != mCursor) && (null != mPreNearbyLocation)) {
                aMapLocation = mPreNearbyLocation;
            }
            UniSdkUtils.i(TAG, "getNearby: " + aMapLocation);
            JSONObject resultJsonObject = acquireBaseLocationObject(aMapLocation, false);
            appendWifiList(resultJsonObject, true);
            appendOtherInfo(resultJsonObject);
            // Stored even when null; the paging shortcut then is not taken, and later pages use
            // the fix passed in.
            mPreNearbyLocation = aMapLocation;

            Message msg = Message.obtain(mMainHandler, CODE_GET_NEIGHBOUR, resultJsonObject);
            mMainHandler.sendMessage(msg);
        }
    }

    /**
     * Answers getNearbyReqInfo and getReqInfo locally: the caller gets the same payload as
     * getNearby plus reqUrl, and no network request is made. Wi-Fi, user info, the URL and the
     * remembered point are added only when a valid location was found; otherwise the reply carries
     * respCode 1000.
     */
    private void getNearbyReqInfo(AMapLocation aMapLocation, String methodId) {
        if ((METHOD_GET_NEARBY_REQ.equalsIgnoreCase(methodId)) || METHOD_GET_REQ.equalsIgnoreCase(methodId)) {
            if ((0 != mCursor) && (null != mPreNearbyLocation)) {
                aMapLocation = mPreNearbyLocation;
            }
            UniSdkUtils.i(TAG, "getReqInfo: " + aMapLocation);
            JSONObject resultJsonObject = acquireBaseLocationObject(aMapLocation, false);
            if (resultJsonObject.has("location")) {
                appendWifiList(resultJsonObject, true);
                appendOtherInfo(resultJsonObject);
                appendReqUrl(resultJsonObject, methodId);
                mPreNearbyLocation = aMapLocation;
            }
            try {
                resultJsonObject.putOpt("methodId", methodId);
            } catch (JSONException e) {
                UniSdkUtils.w(TAG, "" + e.getMessage());
            }
            UniSdkUtils.i(TAG, "extendFuncCall: " + resultJsonObject);
            extendFuncCall(resultJsonObject.toString());
        }
    }

    /**
     * Handles weather and any non-empty id outside sMethodSet as a server call to a path named
     * after the id. The payload carries reqUrl as well and is sent whether or not a location was
     * found.
     */
    private void performOtherExtendMethod(AMapLocation aMapLocation, String methodId) {
        if (!TextUtils.isEmpty(methodId)
                && (!sMethodSet.contains(methodId) || METHOD_WEATHER.equals(methodId))) {
            UniSdkUtils.i(TAG, "performOtherExtendMethod: " + aMapLocation);
            JSONObject jsonObject = acquireBaseLocationObject(aMapLocation, false);
            appendWifiList(jsonObject, true);
            appendOtherInfo(jsonObject);
            appendReqUrl(jsonObject, methodId);
            try {
                // For lbsCommonReq the cached serverName is used instead, and it also becomes the
                // request path in MainHandler.
                jsonObject.putOpt("methodId", "lbsCommonReq".equals(methodId)
                        ? mCachedServerName
                        : methodId);
                UniSdkUtils.d(TAG, "performOtherExtendMethod -> jsonObject: " + jsonObject);
            } catch (JSONException e) {
                UniSdkUtils.w(TAG, "" + e.getMessage());
            }
            Message msg = Message.obtain(mMainHandler, CODE_PERFORM_OTHER_METHOD, jsonObject);
            mMainHandler.sendMessage(msg);
        }
    }

    /**
     * Performs one HTTP exchange with the location service off the main thread, holding the
     * instance weakly. Caller extras are merged into the payload, coordinates go into the URL
     * (encrypted if enabled), the reply gets a distance for each result, and onPostExecute returns
     * it when a method id was given.
     */
    static class ConnectServTask extends AsyncTask<JSONObject, Integer, JSONObject> {

        private final WeakReference<SdkAmapLocation> mRef;
        private final String mToken;
        private final String mMethodId;
        private String mUrl;

        ConnectServTask(SdkAmapLocation inst, String url, String methodId) {
            UniSdkUtils.i(TAG, "ConnectServTask init");
            mRef = new WeakReference<>(inst);
            String theRealGameId = getMyInnerGameId(inst.mCachedGameId);
            // gameid joins with & when the URL already has a query and with ? otherwise, for
            // example X/neighbor?limit=20&gameid=G but X/weather?gameid=G.
            mUrl = url + (url.contains("?") ? '&' : '?') + "gameid=" + theRealGameId;
            // The token is captured when the task is created, so a token set by a later call does
            // not affect this request.
            mToken = SdkMgr.getInst().getPropStr("X-LBS-TOKEN");
            mMethodId = methodId;
        }

        /**
         * Adds each cached extra only where the payload lacks that key, then clears the map, so
         * the extras serve one request only.
         */
        private void appendOtherParams(JSONObject jsonObj) throws JSONException {
            SdkAmapLocation inst = mRef.get();
            if (null == inst) {
                return;
            }
            for (Map.Entry<String, Object> entry : inst.mOtherParams.entrySet()) {
                if (jsonObj.has(entry.getKey())) {
                    continue;
                }
                jsonObj.putOpt(entry.getKey(), entry.getValue());
            }
            inst.mOtherParams.clear();
        }

        /**
         * Returns the cached query extras as &key=value pairs, for example {page=2} gives
         * "&page=2", and clears them; values are appended as they are.
         */
        private String getOtherQueryParams() {
            StringBuilder sb = new StringBuilder();
            SdkAmapLocation inst = mRef.get();
            if (null == inst) {
                return "";
            }
            for (Map.Entry<String, Object> entry : inst.mOtherQueryParams.entrySet()) {
                sb.append("&").append(entry.getKey()).append('=').append(entry.getValue());
            }
            inst.mOtherQueryParams.clear();
            return sb.toString();
        }

        /**
         * Returns the service reply, or an object saying why none was fetched. It needs a payload,
         * a token for getNearby, a location entry, a live instance and a network connection.
         */
        @Override
        protected JSONObject doInBackground(JSONObject... objVals) {
            UniSdkUtils.i(TAG, "ConnectServTask doInBackground");

            JSONObject config = new JSONObject();
            if (null == objVals || objVals.length == 0) {
                UniSdkUtils.e(TAG, "no valid json object passed.");
                return config;
            }
            // Without a token a getNearby request returns an empty object, so the caller receives
            // only methodId.
            if (TextUtils.isEmpty(mToken) && METHOD_GET_NEARBY.equalsIgnoreCase(mMethodId)) {
                UniSdkUtils.e(TAG, "no valid X_LBS_TOKEN.");
                return config;
            }

            JSONObject objVal = objVals[0];

            // HTTP method: weather defaults to GET, a non-empty cached requestMethod overrides it
            // for any id, and null is passed otherwise.
            String rawMethod = null;
            if (TextUtils.equals("weather", mMethodId)) {
                rawMethod = "GET";
            }
            UniSdkUtils.d(TAG, "mCachedRequestMethod: " + mCachedRequestMethod);
            if (!TextUtils.isEmpty(mCachedRequestMethod)) {
                rawMethod = mCachedRequestMethod;
            }
            SdkAmapLocation inst = mRef.get();
            if (objVal.has("location")
                    && null != inst
                    && UniSdkUtils.isNetworkAvailable(inst.myCtx)) {
                try {
                    appendOtherParams(objVal);

                    // Copy taken before encryption removes lat/log, so calculateDistances still
                    // sees the plain source coordinates.
                    JSONObject eventLog = new JSONObject(objVal.toString());


                    JSONObject locObj = objVal.optJSONObject("location");

                    boolean needEncrypted = SdkMgr.getInst().hasFeature("ENABLE_LOCATION_ENCRYPT");  //判断是否支持加密

                    // Only the preferred entry (gaode, else android) supplies the URL coordinates,
                    // and the query extras are appended only in this branch.
                    String tag = getLocTag(locObj);
                    if (!TextUtils.isEmpty(tag)) {
                        JSONObject location = locObj.optJSONObject(tag);
                        if (needEncrypted) {
                            String result = encrypt(location.optDouble("lat") + "," + location.optDouble("log"));
                            if (!TextUtils.isEmpty(result)) {
                                // When encryption succeeds, location.encrypted is set and this
                                // entry's plain lat/log in the body are replaced by
                                // encrypted_lat_log.
                                objVal.optJSONObject("location").putOpt("encrypted", true);
                                mUrl += "&encrypted=true&encrypted_lat_log=" + result + getOtherQueryParams();

                                //清理 请求位置信息中的加密前的信息，只保留加密后的
                                location.remove("lat");
                                location.remove("log");
                                location.putOpt("encrypted_lat_log", result);
                            } else {
                                mUrl += "&lat=" + location.optDouble("lat") + "&log=" + location.optDouble("log") + getOtherQueryParams();
                            }
                        } else {
                            mUrl += "&lat=" + location.optDouble("lat") + "&log=" + location.optDouble("log") + getOtherQueryParams();
                        }
                    }

                    // Encrypts whichever of the two entries still has plain coordinates, so when
                    // encryption is on and succeeds neither entry is sent in plain form; an entry
                    // whose encryption returns an empty string keeps its plain values.
                    if (null != objVal.optJSONObject("location")) {
                        JSONObject androidLoc = objVal.optJSONObject("location").optJSONObject("android");
                        if (null != androidLoc && needEncrypted) {
                            if (TextUtils.isEmpty(androidLoc.optString("encrypted_lat_log"))) {
                                UniSdkUtils.d(TAG, "android location encrypt");
                                String result = encrypt(androidLoc.optDouble("lat") + "," + androidLoc.optDouble("log"));
                                if (!TextUtils.isEmpty(result)) {
                                    androidLoc.remove("lat");
                                    androidLoc.remove("log");
                                    androidLoc.putOpt("encrypted_lat_log", result);
                                }
                            }
                        }

                        JSONObject gaoDeLoc = objVal.optJSONObject("location").optJSONObject("gaode");
                        if (null != gaoDeLoc && needEncrypted) {
                            if (TextUtils.isEmpty(gaoDeLoc.optString("encrypted_lat_log"))) {
                                // 说明gaodeLoc没加密，需要加密
                                UniSdkUtils.d(TAG, "gaode location encrypt");
                                String result = encrypt(gaoDeLoc.optDouble("lat") + "," + gaoDeLoc.optDouble("log"));
                                if (!TextUtils.isEmpty(result)) {
                                    gaoDeLoc.remove("lat");
                                    gaoDeLoc.remove("log");
                                    gaoDeLoc.putOpt("encrypted_lat_log", result);
                                }
                            }
                        }

                    }
                    UniSdkUtils.d(TAG, "doHttpReq: " + objVal.toString());
                    // The reply must parse as a JSON object; anything else throws and leaves
                    // config as the empty object.
                    config = new JSONObject(HttpReqUtil.doHttpReq(mUrl, mToken, objVal.toString(), rawMethod));
                    UniSdkUtils.d(TAG, "doHttpResponse: " + config.toString());

                    // Adds distances to the reply's results, measured from the unencrypted copy.
                    calculateDistances(eventLog, config);

                } catch (Exception e) {
                    // If the HTTP call or parsing fails here, config stays the empty object
                    // created above, and the caller receives little more than methodId.
                    UniSdkUtils.w(TAG, "" + e.getMessage());
                }
            } else {
                // No location entry, no live instance or no network: the reply is respCode 1000.
                try {
                    config.putOpt("respCode", 1000);
                    config.putOpt("respMsg", "未获取到有效定位信息");
                } catch (Exception e) {
                    UniSdkUtils.w(TAG, "" + e.getMessage());
                }
            }
            return config;
        }

        /**
         * Runs on the main thread. Replies for tasks without a method id, such as location
         * reports, are discarded; methodId replaces any value the server sent, and extendFuncCall
         * adds the channel.
         */
        @Override
        protected void onPostExecute(JSONObject config) {
            UniSdkUtils.i(TAG, "post, config=" + config);
            if (!TextUtils.isEmpty(mMethodId)) {
                try {
                    config.putOpt("methodId", mMethodId);
                } catch (JSONException e) {
                    UniSdkUtils.w(TAG, "" + e.getMessage());
                }
                SdkAmapLocation inst = mRef.get();
                if (null != inst) {
                    // 请求结果返回
                    inst.extendFuncCall(config.toString());
                }
            }
        }

        /**
         * Annotates each entry of the reply's results with its distance in metres from the request
         * point, computed by Location.distanceTo. Encrypted positions are decrypted and written
         * back as plain lat/log, so the caller receives readable coordinates. Nothing is added
         * when the reply has no results or the request had no location entry.
         */
        private void calculateDistances(JSONObject eventLog, JSONObject serverRsp) throws Exception {
            if (null == serverRsp || !serverRsp.has("results")) {
                UniSdkUtils.w(TAG, "no calculate dist");
                return;
            }

            JSONObject locationEntity = eventLog.optJSONObject("location");
            String tag = SdkAmapLocation.getLocTag(locationEntity);
            if (TextUtils.isEmpty(tag)) {
                UniSdkUtils.w(TAG, "not found src location tag");
                return;
            }

            JSONObject srcLocValue = locationEntity.optJSONObject(tag);
            Location sourceLoc = new Location(tag);
            sourceLoc.setLatitude(srcLocValue.optDouble("lat"));
            sourceLoc.setLongitude(srcLocValue.optDouble("log"));

            JSONArray results = serverRsp.optJSONArray("results");
            for (int i = 0; i != results.length(); ++i) {
                JSONObject result = results.optJSONObject(i);
                JSONObject rPos = result.optJSONObject("location");
                Location dstLocValue = new Location("server");
                boolean encrypted = rPos.optBoolean("encrypted");
                UniSdkUtils.d(TAG, "lbs response encrypt: " + encrypted);

                String encrypData = rPos.optString("encrypted_lat_log");
                // Decryption must yield "lat,log"; for example "30.1,120.2" sets lat 30.1 and log
                // 120.2. An empty result or one without a comma falls back to any plain lat/log in
                // the entry, and a missing value reads as NaN.
                if (!TextUtils.isEmpty(encrypData)) {
                    String decrypted = decrypt(encrypData);
                    if (!TextUtils.isEmpty(decrypted) && decrypted.contains(",")) {
                        //解密结果为"纬度,经度"，拆分后写回 lat/log 字段
                        String[] latLog = decrypted.split(",");
                        rPos.putOpt("lat", Double.parseDouble(latLog[0]));
                        rPos.putOpt("log", Double.parseDouble(latLog[1]));

                        dstLocValue.setLatitude(Double.parseDouble(latLog[0]));
                        dstLocValue.setLongitude(Double.parseDouble(latLog[1]));

                        rPos.remove("encrypted_lat_log");
                    } else {
                        //走到这里，无法解密，直接使用明文经纬度
                        dstLocValue.setLatitude(rPos.optDouble("lat"));
                        dstLocValue.setLongitude(rPos.optDouble("log"));
                    }
                } else {
                    dstLocValue.setLatitude(rPos.optDouble("lat"));
                    dstLocValue.setLongitude(rPos.optDouble("log"));
                }

                float distance = sourceLoc.distanceTo(dstLocValue);
                result.putOpt("distance", distance);
            }
        }
    }

    /**
     * Base service URL: the global UNISDK_LBS_URL property, else this SDK's own property, else the
     * built-in default. One trailing slash is dropped before /v1 is added, so "X/" and "X" both
     * give "X/v1".
     */
    private String getReqUrl() {
        String url = SdkMgr.getInst().getPropStr("UNISDK_LBS_URL",
                getPropStr("UNISDK_LBS_URL", URL_TEST));
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url + "/" + SERV_API_VERSION;
    }

    @Override
    protected void doSepcialConfigVal(JSONObject config) {
        doConfigVal(config, "UNISDK_LBS_URL");
    }

    private static final String URL_TEST = "https://geo-service.example:8000/";

    /**
     * Accuracy limit in metres used by checkValid; a fix reporting a larger radius is rejected.
     */
    private static final int MAX_VALID_ACCURACY = 5000;

    /**
     * A fix is valid when it exists, has a nonzero accuracy of at most 5000 m, and neither
     * coordinate is exactly 0. For example, accuracy 35 at (30.2, 120.1) passes, while accuracy
     * 5001 or latitude 0 fails.
     */
    protected static boolean checkValid(Location location) {
        return !(null == location
                || (0 == location.getAccuracy())
                || (location.getAccuracy() > MAX_VALID_ACCURACY)
                || (0 == location.getLatitude())
                || (0 == location.getLongitude()));
    }

    /**
     * Same rule applied to an AMap result.
     */
    private static boolean checkValid(AMapLocation aMapLocation) {
        return !(null == aMapLocation
                || (0 == aMapLocation.getAccuracy())
                || (aMapLocation.getAccuracy() > MAX_VALID_ACCURACY)
                || (0 == aMapLocation.getLatitude())
                || (0 == aMapLocation.getLongitude()));
    }

    /**
     * Joins device, manufacturer, brand, board and model with #, upper-cases them with the root
     * locale so the match does not depend on the device language, and checks each black-list entry
     * as a substring.
     */
    private static boolean isBlackListDeivces() {
        String deviceInfo = Build.DEVICE + '#' + Build.MANUFACTURER + '#' + Build.BRAND
                + '#' + Build.BOARD + '#' + Build.MODEL;
        deviceInfo = deviceInfo.toUpperCase(Locale.ROOT);
        for (String one : DEVICE_BLACK_LIST) {
            if (deviceInfo.contains(one)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the caller's gameid if it is non-empty, else the YY_GAMEID property, else JF_GAMEID;
     * the result may still be empty or null.
     */
    private static String getMyInnerGameId(String cur) {
        if (!TextUtils.isEmpty(cur)) {
            return cur;
        }

        cur = SdkMgr.getInst().getPropStr("YY_GAMEID");
        if (TextUtils.isEmpty(cur)) {
            cur = SdkMgr.getInst().getPropStr("JF_GAMEID");
        }

        return cur;
    }

    /**
     * Chooses which location entry drives URLs and distances: gaode when present, else android,
     * else null.
     */
    private static String getLocTag(JSONObject locObj) {
        if (null == locObj) {
            return null;
        }

        if (locObj.has("gaode")) {
            return "gaode";
        }
        if (locObj.has("android")) {
            return "android";
        }

        return null;
    }

    /**
     * AES加密，未开启位置加密或失败时返回空串
     */
    public static String encrypt(String str) {
        // Callers treat the empty result as a signal to send plain coordinates instead.
        String encrypted = "";
        if (SdkMgr.getInst().hasFeature("ENABLE_LOCATION_ENCRYPT")) {
            UniSdkUtils.d(TAG, "lbs aesEncrypt");
            try {
                // aes 加密
                encrypted = AESCryptoUtils.encrypt(str, "LBS_AES_KEY_HERE");
            } catch (Exception e) {
                UniSdkUtils.e(TAG, "lbs aesEncrypt error:" + e.getMessage());
            }
        }
        UniSdkUtils.d(TAG, "lbs aesEncrypt res:" + encrypted);
        return encrypted;
    }

    /**
     * AES解密，失败时返回空串
     */
    public static String decrypt(String encrypted) {
        // Unlike encrypt, it does not check the feature flag; calculateDistances calls it whenever
        // a reply carries encrypted_lat_log.
        String decrypt = "";
        UniSdkUtils.d(TAG, "lbs decrypt");
        try {
            // aes 解密
            decrypt = AESCryptoUtils.decrypt(encrypted, "LBS_AES_KEY_HERE");
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "lbs decrypt error:" + e.getMessage());
        }
        UniSdkUtils.d(TAG, "lbs decrypt res:" + decrypt);
        return decrypt;
    }


    /**
     * Answers lbsAuthorization by echoing the request with the permission state in three forms
     * (boolean result, 1/0 isLBSAuthorization, boolean isLBSAuthorizationResult) and whether GPS
     * or network location is switched on. A JSON error means no reply at all.
     */
    private void returnPermissionEnable(JSONObject configValue) {
        try {
            boolean hasPermission = hasOneLbsPermission();
            configValue.putOpt("result", hasPermission);
            configValue.putOpt("isLBSAuthorization", hasPermission ? 1 : 0);
            configValue.putOpt("isLBSAuthorizationResult", hasPermission);
            configValue.putOpt("isSystemLocationEnabled", checkSystemLocationEnable(myCtx));
            configValue.putOpt("respCode", 0);
            configValue.putOpt("respMsg", "suc");
            extendFuncCall(configValue.toString());
        } catch (Exception ignore) {
        }
    }

    /**
     * True as soon as one candidate permission is granted, so coarse location alone is enough.
     */
    private boolean hasOneLbsPermission() {
        String[] permissions = getRuntimePermissions();
        for (String permission: permissions) {
            if (LegacyPermissionUtil.checkSelfPermission(myCtx, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the GPS or network provider is enabled; any error counts as disabled.
     */
    private static boolean checkSystemLocationEnable(Context ctx) {
        try {
            LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            if (UniSdkUtils.isDebug) {
                e.printStackTrace();
            }
            UniSdkUtils.e(TAG, "checkSystemLocationEnable -> e: " + e);
            return false;
        }
    }

    /**
     * Opens the system location settings screen when an activity can handle it and answers
     * respCode 0; otherwise, or on failure, it answers 999 with a message. Whether the screen
     * exists is checked once and cached in canGotoLocationSetting.
     */
    private void gotoLocationSetting(JSONObject configValue) {
        try {
            Intent i = new Intent();
            i.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
            UniSdkUtils.d(TAG, "gotoLocationSetting -> canGotoLocationSetting: " + canGotoLocationSetting);
            if (null == canGotoLocationSetting) {
                List<ResolveInfo> resolveInfos = myCtx.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                if (null == resolveInfos || resolveInfos.size() <= 0) {
                    canGotoLocationSetting = false;
                } else {
                    canGotoLocationSetting = true;
                }
            }
            if (null != canGotoLocationSetting && canGotoLocationSetting){
                HookManager.startActivity((Activity) myCtx ,i);
                configValue.putOpt("respCode", 0);
                configValue.putOpt("respMsg", "suc");
                extendFuncCall(configValue.toString());
            } else {
                configValue.putOpt("respCode", 999);
                configValue.putOpt("respMsg", "no location setting");
                extendFuncCall(configValue.toString());
            }
        } catch (Exception e) {
            if (UniSdkUtils.isDebug) {
                e.printStackTrace();
            }
            UniSdkUtils.e(TAG, "gotoLocationSetting -> e: " + e);
            try {
                configValue.putOpt("respCode", 999);
                configValue.putOpt("respMsg", e.getMessage());
                extendFuncCall(configValue.toString());
            } catch (Exception ex) {
                if (UniSdkUtils.isDebug) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs getprop for the property and returns its first output line, trimmed; any error,
     * including empty output, returns an empty string.
     */
    private static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            input = new BufferedReader(
                    new InputStreamReader(Runtime.getRuntime()
                            .exec("getprop " + propName).getInputStream()),
                    1024);
            line = input.readLine().trim();
        } catch (Exception ex) {
            UniSdkUtils.e(TAG, "getSystemProperty -> e: " + ex);
            return "";
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        return line;
    }

    /**
     * Cancels the whole timer, not just the task, and drops it so doAfterLocationReturn creates a
     * fresh one; stopLocation calls it before stopping the client.
     */
    protected void cancelTimerTask() {
        try {
            if (timer != null) {
                UniSdkUtils.d(TAG, "cancelTimerTask");
                timer.cancel();
                timer = null;
            }
        } catch (Throwable t) {
            UniSdkUtils.e(TAG, "cancelTimerTask -> t: " + t);
        }
    }

}
