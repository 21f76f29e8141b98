/*
 * Runs device registration and the SDK's startup work from a translucent page. onCreate first
 * adjusts the orientation, then sets an empty layout and calls register. register asks for the
 * downgrade config, sets up offline packages, fingerprinting, config, speed and memory, sends
 * RegisterDeviceRequest, syncs remote config and starts data collection. The request's outcome and
 * the back key are sent as BaseEvents to the controller registered under "register", which ends
 * the flow, and finish drops the exit animation.
 */
package com.netease.epay.sdk.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.netease.epay.brick.dfs.DFSRom;
import com.netease.epay.brick.guard.LogUtil;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.core.CoreData;
import com.netease.epay.sdk.base.core.SdkConfig;
import com.netease.epay.sdk.base.datacoll.DataCollect;
import com.netease.epay.sdk.base.error.ErrorConstant;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.memory.MemoryMonitor;
import com.netease.epay.sdk.base.model.DemoteCfgData;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.qconfig.ConfigQuery;
import com.netease.epay.sdk.base.qconfig.ISyncCallBack;
import com.netease.epay.sdk.base.qconfig.SdkDmConfigs;
import com.netease.epay.sdk.base.speed.SpeedManager;
import com.netease.epay.sdk.base.ui.IPageWithoutUI;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.util.AppUtils;
import com.netease.epay.sdk.base.util.ExceptionUtil;
import com.netease.epay.sdk.base.util.FrameworkActivityManager;
import com.netease.epay.sdk.base.util.InitDelayedTaskQueue;
import com.netease.epay.sdk.base.util.UiUtil;
import com.netease.epay.sdk.biz.GetDemoteCfgBiz;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.datac.DATrackUtil;
import com.netease.epay.sdk.datac.DataCollectInit;
import com.netease.epay.sdk.datac.SdkDataPointWrapper;
import com.netease.epay.sdk.datac.config.DataCollectConfig;
import com.netease.epay.sdk.h5c.AbsWebTurbo;
import com.netease.epay.sdk.h5c.WebTurboConfig;
import com.netease.epay.sdk.host.HostChecker;
import com.netease.epay.sdk.messenger.R;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.stable.StableManager;

/**
 * 此界面为半透明状态，注册设备
 */
public class RegisterActivity extends SdkActivity implements IPageWithoutUI {
    private static final Object lock = new Object();

    /**
     * The controller is looked up again on every call. If none is registered under "register", the
     * result is dropped.
     */
    private RegisterDeviceRequest.RegisterResponseCallback registerCallback = new RegisterDeviceRequest.RegisterResponseCallback() {
        @Override
        public void registerFail(NewBaseResponse response) {
            DeviceRegisterController controller = (DeviceRegisterController) ControllerRouter.getController("register");
            if (controller != null) {
                controller.deal(new BaseEvent(response, RegisterActivity.this));
            }
        }

        @Override
        public void registerSucc() {
            DeviceRegisterController controller = (DeviceRegisterController) ControllerRouter.getController("register");
            if (controller != null) {
                controller.deal(new BaseEvent("000000", null, RegisterActivity.this));
            }
        }
    };

    @Override
    protected boolean shouldLockScreenOrientation() {
        return true;
    }

    @Override
    protected boolean shouldUnlockScreenOrientation() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key does not close the page by itself; the controller
        // handles the abort event instead.
        DeviceRegisterController controller = (DeviceRegisterController) ControllerRouter.getController("register");
        if (controller != null) {
            controller.deal(new BaseEvent(ErrorConstant.CUSTOM_CODE.USER_ABORT, RegisterActivity.this));
        }
    }

    @Override
    public String getControllerAction() {
        // This key matches the one each lookup in this class uses to find
        // DeviceRegisterController.
        return "register";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so BaseData.screenOrientation is already updated when the
        // base class creation runs.
        checkScreenOrientation();
        super.onCreate(savedInstanceState);
    }

    /**
     * 横屏时判断是否需要改为竖屏展示：
     * Android 8.0 及非指定业务类型直接竖屏，指定业务类型在屏幕不足 450x310dp 时竖屏
     */
    private void checkScreenOrientation() {
        if (isLandScape()) {
            // In landscape on Android 8.0 the page always switches to portrait, whatever the biz
            // type.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                BaseData.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (CoreData.biz.type() == 802 || CoreData.biz.type() == 1 || CoreData.biz.type() == 963) {
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);
                int minWidthPx = UiUtil.dp2px(this, 450);
                int minHeightPx = UiUtil.dp2px(this, 310);
                if (dm.widthPixels < minWidthPx || dm.heightPixels < minHeightPx) {
                    BaseData.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            } else {
                // Every other biz type goes to portrait whenever the display is landscape.
                BaseData.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
    }


    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        // The layout is transparent, so the user sees no page content while the request runs.
        setContentView(R.layout.epaysdk_actv_transparent);

        // 获取注册数据
        register();
    }

    /**
     * 注册设备，获取cookie
     */
    private void register() {
        boolean isMustCookie = false;
        boolean isNeedLoading = true;
        // These intent defaults match the defaults DeviceRegisterController uses for the same
        // keys.
        if (getIntent() != null) {
            isMustCookie = getIntent().getBooleanExtra("isMustCookie", false);
            isNeedLoading = getIntent().getBooleanExtra("isNeedLoading", true);
        }
        new GetDemoteCfgBiz().execute(this, new GetDemoteCfgBiz.Callback() {
            @Override
            public void onSuccess(DemoteCfgData config) {
                // Stability tracking and the queued startup tasks run only once the downgrade
                // config has arrived.
                StableManager.getInstance().enter(RegisterActivity.this);

                InitDelayedTaskQueue.get().executeBatch();

                // 局部降级
                if (DemoteCfgData.processRuleResult(RegisterActivity.this, config.hostChecker)) {
                    return;// 直接 return，不能执行后面的流程
                }

                // hostCheck
                if (isDebuggable()) {
                    HostChecker.init(getApplicationContext());
                    String summary = HostChecker.checkHost();
                    if (!TextUtils.isEmpty(summary)) {
                        ExceptionUtil.uploadSentry("EP1819", summary);
                        com.netease.epay.sdk.base.util.LogUtil.i("HostCheckerSummary");
                        new Handler().postDelayed(() -> showDebugWarningDialog(summary), 1500);
                    }
                }

                // 离线包灰度配置
                if (BaseData.h5cWebTurboConfig == null && DemoteCfgData.isGray(config.h5cOfflinePkgConfig)) {
                    BaseData.h5cWebTurboConfig = new WebTurboConfig.Builder().
                            enableWebViewPrepare(config.h5cOfflinePkgConfig.enableWebViewPrepare).
                            enableWebResourcePreload(config.h5cOfflinePkgConfig.enableWebResourcePreload).
                            enableDnsPrefetch(config.h5cOfflinePkgConfig.enableDnsPrefetch).
                            enableOfflinePkg(config.h5cOfflinePkgConfig.enableOfflinePkg).build();
                    BaseData.h5cWebTurbo = null;// 需要清空缓存，这样会进入新建逻辑，否则会返回老的对象
                    com.netease.epay.sdk.base.util.LogUtil.d("OfflinePkgRecord", "外部未传入离线包配置，使用Appolo配置: " + BaseData.h5cWebTurboConfig);
                    // initOfflinePkg further down uses whatever turbo object exists at that
                    // moment, so a turbo built here is initialised here.
                    ControllerRouter.newH5cWebTurbo(RegisterActivity.this, BaseData.h5cWebTurboConfig);
                    AbsWebTurbo h5cWebTurbo = BaseData.h5cWebTurbo;
                    if (h5cWebTurbo != null) {
                        h5cWebTurbo.initOfflinePkg(RegisterActivity.this);
                    }
                }
            }

            @Override
            public void onFail() {

            }
        });
        // These steps sit outside the config callback, so they run whether it succeeds, fails or
        // is never called.
        initOfflinePkg();
        initDeviceFingerprint();
        ConfigQuery.getInstance().preInit();
        SpeedManager.getInstance().initSpeedManagerConfig(getPackageName());
        MemoryMonitor.getInstance().getMemoryInfo(this);
        // The request gets the bus of the "register" controller and the cookie and loading flags
        // from the intent.
        new RegisterDeviceRequest(this, ControllerRouter.getBusByCtrlKey("register"), registerCallback, isMustCookie)
                .needLoading(isNeedLoading).execute();
        // appolo同步配置
        ConfigQuery.getInstance().sync(this, new JsonBuilder().addNoSession().build(), new ISyncCallBack() {
            @Override
            public void success(SdkDmConfigs responseData) {
                //上报内存
                MemoryMonitor.getInstance().sentToSentry();
            }
        });
        // DC数据采集初始化
        DATrackUtil.init(this, getDataCollectInit());
        DataCollect.uploadDiskDps();// 上报磁盘中缓存的埋点
    }

    /**
     * 获取DC初始化数据
     */
    private DataCollectInit getDataCollectInit() {
        // The config is cast to DataCollectConfig, and a new DataCollectConfig is passed along
        // with the key.
        DataCollectConfig cfg = (DataCollectConfig) ConfigQuery.getInstance().queryCfg("NEP_Loghub_Config", new DataCollectConfig());
        // isTestUrl decides which loghub token is used.
        String loghubToken = SdkConfig.isTestUrl() ? "YOUR_TEST_LOGHUB_APP_ID" : "YOUR_LOGHUB_APP_ID";
        DataCollectInit init = new DataCollectInit(cfg.loghubEnable, cfg.loghubUrl, loghubToken, cfg.batchLoghubEnable, cfg.batchSize, SdkDataPointWrapper.class);
        // When SDK logging is on, debug mode is enabled for data collection and for the guard
        // LogUtil.
        if (SdkConfig.isLogEnable) {
            init.debug(true);
            LogUtil.DEBUG_LOG();
            LogUtil.openLog();
        }

        return init;
    }

    /**
     * 初始化指纹模块
     */
    private void initDeviceFingerprint() {
        // The fingerprint debug mode follows the test URL setting, and lite mode follows the
        // target app check.
        DFSRom.init(new DFSRom.Config()
                .setSdkVersion("android7.13.2")
                .setDebug(SdkConfig.isTestUrl())
                .useLite(AppUtils.isLiteTargetApp(getApplicationContext())));

        com.netease.epay.sdk.base.util.LogUtil.i("Replace DeviceId start");
    }

    /**
     * 初始化离线包
     */
    private void initOfflinePkg() {
        // 初始化离线包
        AbsWebTurbo h5cWebTurbo = BaseData.h5cWebTurbo;
        if (h5cWebTurbo != null) {
            h5cWebTurbo.initOfflinePkg(this);
        }
    }

    /**
     * 是否允许调试
     */
    private boolean isDebuggable() {
        ApplicationInfo info = getApplicationInfo();
        // Reads the FLAG_DEBUGGABLE bit of the host application's flags; a null ApplicationInfo
        // counts as not debuggable.
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * 弹一个不可取消的警告对话框
     */
    private void showDebugWarningDialog(String summary) {
        // The dialog uses the current top activity, which may no longer be this page after the 1.5
        // second delay. It is skipped if that activity is finishing or destroyed.
        Activity topActivity = FrameworkActivityManager.getInstance().currentActivity();
        if (topActivity != null && !topActivity.isFinishing() && !topActivity.isDestroyed()) {
            new AlertDialog.Builder(topActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("警告")
                    .setMessage(summary)
                    .setPositiveButton("知道了", (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // No exit animation, to match the start without a transition in DeviceRegisterController.
        overridePendingTransition(0, 0);
    }
}
