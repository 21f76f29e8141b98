/*
 * Controls the foreground DaemonService from static state. init keeps a weak reference to the host
 * context and creates the notification channel and idle timer; enable then either starts the
 * service at once or registers activity lifecycle callbacks. In lifecycle mode KasLc counts
 * started activities: when the count falls to zero it posts a delayed start, and the next activity
 * start stops the service again. DaemonService reports back through onServiceReady and
 * onServiceDestroyed, and the optional idle timer stops the service after a set time only while it
 * is ready. enable and disable act only after init; startIdleTimer needs the timer that init or
 * setIdleTimeout creates.
 */
package com.netease.ntunisdk.kas;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;

public class DaemonUtil {
    private static final String TAG = DaemonUtil.class.getSimpleName();
    /**
     * Delay before a background start after the last activity stops: 200 ms in the first
     * lifecycle, 1000 ms afterwards; startIdleTimer adds 500 ms more when the service is not yet
     * ready.
     */
    private static final int DELAY_FIRST_LIFECYCLE_MS = 200;
    private static final int DELAY_NORMAL_MS = 1000;
    private static final int DELAY_SERVICE_NOT_READY_EXTRA_MS = 500;
    public static final int MODE_LIFECYCLE = 0;
    public static final int MODE_IMMEDIATE = 1;

    /**
     * Weak, so this static field does not keep the init Activity from being collected; its uses
     * check get() for null.
     */
    private static WeakReference<Context> ctxRef;
    private static NotificationChannel channel;
    private static final String CHANNEL_ID = "orbit-kas";
    /**
     * Serves both as the foreground notification id and as the permission request code in init.
     */
    public static final int NOTICE_ID = Math.abs(TAG.hashCode());
    private static Handler mainHandler;
    /**
     * The delayed start queued by KasLc; it is non-null only while pending, so a later stop or
     * cancelPendingStart can remove it.
     */
    private static Runnable startRunnable;
    /** The idle timer's pending retry while the service is not ready; endIdleTimer cancels it. */
    private static Runnable idleTimerRetry;

    /**
     * Count of started activities, starting at 1, so one onActivityStopped with no matching
     * onActivityStarted brings it to 0 and schedules a start.
     */
    private static int layerCnt = 1;
    /**
     * Set once the delayed runnable has started the service, so the next onActivityStarted knows
     * to stop it.
     */
    private static boolean didCallService = false;
    /**
     * Set when the init Activity is destroyed; from then on queued starts do nothing.
     */
    private static boolean destroyed = false;
    /**
     * Whether enable has taken effect; it guards against registering callbacks or starting the
     * service twice.
     */
    private static boolean enable = false;
    static final String ACTION_STOP_SELF = "STOP_SELF";
    /**
     * Custom notification text; when null or empty, the unikas_message string resource is used
     * instead.
     */
    static String FG_MSG = null;
    static boolean isBackgroundAudioOn = false;

    /**
     * One callback instance created in init, so unregisterLc removes the same object registerLc
     * added.
     */
    private static KasLc lc;

    /**
     * 是否为第一次生命周期（用于确定延迟时间）
     */
    private static boolean isFirstLifecycle = true;

    /**
     * DaemonService 是否已就绪
     * 用于 IdleTimer 判断 Service 是否已启动完成
     */
    static volatile boolean serviceReady = false;

    /**
     * Lifecycle callbacks used in lifecycle mode; they run on the main thread and share layerCnt,
     * startRunnable and didCallService with the static methods.
     */
    private static final class KasLc implements Application.ActivityLifecycleCallbacks {

        private boolean first = true;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // A switch between activities starts the new one before stopping the old, so the count
            // goes 1, 2, 1 and never reaches 0.
            ++layerCnt;
            Log.i(TAG, "onActivityStarted(" + layerCnt + "), " + activity);
            if (didCallService) {
                Log.i(TAG, "to stop service");
                stop(activity);
                didCallService = false;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            --layerCnt;
            Log.i(TAG, "onActivityStopped(" + layerCnt + "), " + activity + ", (" + layerCnt + ", " + destroyed + ")");
            // Any earlier pending start is removed first, so only one runnable is queued and the
            // delay counts from the latest stop.
            if (layerCnt <= 0) {
                if (startRunnable != null) {
                    mainHandler.removeCallbacks(startRunnable);
                }

                int delay = isFirstLifecycle ? DELAY_FIRST_LIFECYCLE_MS : DELAY_NORMAL_MS;

                startRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Runnable(" + layerCnt + ", " + destroyed + ")");

                        // Checked again when the runnable runs: stop at 0 ms, start at 100 ms, and
                        // the runnable at 200 ms sees layerCnt 1 and skips.
                        if (!destroyed && layerCnt <= 0) {
                            Log.i(TAG, "to start service(" + layerCnt + ")");
                            // The stopped activity serves as the context; isFirstLifecycle turns
                            // false only once a start actually happens, so later delays are 1000
                            // ms.
                            start(activity);
                            didCallService = true;
                            isFirstLifecycle = false;
                        }
                        // Cleared whether or not the service started, marking that no start is
                        // pending.
                        startRunnable = null;
                    }
                };
                mainHandler.postDelayed(startRunnable, delay);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.i(TAG, "onActivitySaveInstanceState, " + activity + ", " + outState);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i(TAG, "onActivityDestroyed: " + activity);
            // Only the destruction of the Activity given to init stops the service and blocks
            // further starts; other activities are ignored.
            if (ctxRef != null && ctxRef.get() == activity) {
                stop(activity);
                destroyed = true;
            }
        }
    }

    /**
     * Reads the kas_data_sync integer from the manifest meta-data. A missing key gives 1, and a
     * missing bundle or lookup error is caught and leaves 1, so only values of 0 or below disable.
     */
    private static boolean isKasSyncDisabled(Context ctx) {
        int flag = 1;
        try {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            flag = info.metaData.getInt("kas_data_sync", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag <= 0;
    }

    public static boolean init(Context context) {
        return init(context, MODE_LIFECYCLE);
    }

    /**
     * 通过传入Activity实例来请求配置后台服务保活。
     *
     * @param context 传入Activity
     * @param mode    激活背景保活的模式。0代表LifeCycle模式，KAS在Activity/Application生命周期onStop时启动后台服务，onStart时停止后台服务。
     *                1代表即时模式，KAS直接启动后台服务。
     * @return true: kas is enable
     */
    public static boolean init(Context context, int mode) {
        // Setup runs only while no context is recorded, so a call that failed retries it; later
        // calls, including those after disable, go straight to enable.
        if (ctxRef == null) {
            Log.i(TAG, "init: " + context + ", mode: " + mode);
            if (isKasSyncDisabled(context)) {
                Log.w(TAG, "kas sync disabled");
                return false;
            }

            // From Android M the context must be an Activity, which asks for the notification
            // permission; any other context fails without being recorded. Below M any context is
            // accepted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context instanceof Activity) {
                    ((Activity) context).requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, NOTICE_ID);
                } else {
                    Log.e(TAG, "your context [" + context + "] is not an Activity instance! " +
                            "backgroundalive will not work");

                    return false;
                }
            }
            ctxRef = new WeakReference<>(context);
            mainHandler = new Handler(Looper.getMainLooper());

            lc = new KasLc();
            // Creates the timer with timeout 0 (off) unless setIdleTimeout already created one.
            ensureIdleTimerInitialized();

            createNotificationChannel(context);
        }
        enable(mode);
        return true;
    }

    static void enable(int mode) {
        // Acts once between disable calls and only while the init context is still reachable; the
        // mode of a later call is ignored while already enabled.
        if (inited() && !enable && ctxRef.get() != null) {
            Log.i(TAG, "enable, mode: " + mode);
            if (mode == MODE_IMMEDIATE) {
                DaemonUtil.start(ctxRef.get());
            } else {
                // In lifecycle mode nothing starts now; the service starts only after every
                // activity has stopped.
                DaemonUtil.registerLc(ctxRef.get());
            }

            enable = true;
        }
    }

    public static void disable() {
        if (inited() && enable && ctxRef.get() != null) {
            Log.i(TAG, "disable");
            // Unregistering and cancelling the pending start first keeps a queued runnable or
            // callback from restarting the service stopped here.
            DaemonUtil.unregisterLc(ctxRef.get());
            cancelPendingStart();
            DaemonUtil.stop(ctxRef.get());
            enable = false;
        }
    }

    public static boolean inited() {
        return ctxRef != null;
    }

    /**
     * From Android O this builds an ongoing, minimum-priority notification on the KAS channel
     * whose tap opens ComebackActivity; below O it returns a plain empty Notification.
     */
    static Notification buildForegroundNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel = createNotificationChannel(context);
            Notification.Builder builder = NotificationApiHelper.createBuilder(context, channel);
            builder
                    .setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, ComebackActivity.class), PendingIntent.FLAG_IMMUTABLE))
                    .setPriority(Notification.PRIORITY_MIN)
                    .setContentTitle(getTextWithAppName(context, "unikas_title"))
                    .setContentText(TextUtils.isEmpty(FG_MSG) ? getText(context, "unikas_message") : FG_MSG);

            // The drawable named notificationkit is used when present (id not 0), otherwise the
            // app's own icon, so the notification always gets a small icon.
            int idIcon = getResId(context, "notificationkit", "drawable");
            if (idIcon != 0) {
                builder.setSmallIcon(idIcon);
            } else {
                ApplicationInfo ai = context.getApplicationInfo();
                builder.setSmallIcon(ai.icon);
            }
            builder.setCategory(Notification.CATEGORY_SERVICE);
            return builder.build();
        }
        return new Notification();
    }

    /**
     * The channel object is built once and cached, but registered with NotificationManager on
     * every call; registering an existing id again creates no duplicate. CHANNEL_ID is returned on
     * every version.
     */
    static String createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel == null) {
                channel = NotificationApiHelper.createChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_NONE);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            }
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
        return CHANNEL_ID;
    }

    static int getResId(Context ctx, String name, String type) {
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    /**
     * Formats the named string with the app_name string as its argument; a missing message
     * resource gives "", and a missing app_name passes "".
     */
    static String getTextWithAppName(Context ctx, String name) {
        int id_app_name = getResId(ctx, "app_name", "string");
        String app_name = id_app_name <= 0 ? "" : ctx.getString(id_app_name);
        int id = getResId(ctx, name, "string");
        return id <= 0 ? "" : ctx.getString(id, app_name);
    }

    static String getText(Context ctx, String name) {
        int id = getResId(ctx, name, "string");
        return id <= 0 ? "" : ctx.getString(id);
    }

    /**
     * From Android O this uses startForegroundService, which obliges DaemonService to call
     * startForeground soon after; any failure to start is caught and only printed.
     */
    public static void start(Context context) {
        try {
            Intent intent = new Intent(context, DaemonService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures are caught as well; stopping a service that is not running has no effect.
     */
    public static void stop(Context context) {
        try {
            context.stopService(new Intent(context, DaemonService.class));
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Only Application and Activity contexts are handled; for any other context no callbacks are
     * registered and lifecycle mode never starts the service.
     */
    private static void registerLc(Context context) {
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(lc);
        } else if (context instanceof Activity) {
            ((Activity) context).getApplication().registerActivityLifecycleCallbacks(lc);
        }
    }

    private static void unregisterLc(Context context) {
        if (context instanceof Application) {
            ((Application) context).unregisterActivityLifecycleCallbacks(lc);
        } else if (context instanceof Activity) {
            ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(lc);
        }
    }

    /**
     * 设置前台服务的文案
     */
    public static void setForegroundMessage(String str) {
        // Read by buildForegroundNotification, so it affects notifications built after this call.
        FG_MSG = str;
    }

    /**
     * 设置是否开启背景音
     */
    public static void setBackgroundAudioOn(boolean isBackgroundAudioOn) {
        // Read in DaemonService.onCreate, so it takes effect from the next service creation.
        DaemonUtil.isBackgroundAudioOn = isBackgroundAudioOn;
    }

    /**
     * 取消延迟启动前台服务（如果尚未执行）。
     */
    public static void cancelPendingStart() {
        if (mainHandler != null && startRunnable != null) {
            Log.i(TAG, "cancelPendingStart");
            mainHandler.removeCallbacks(startRunnable);
            startRunnable = null;
        }
    }

    /**
     * 将 onTimeout 的时间戳写入 SharedPreferences。
     * 由 DaemonService.onTimeout 调用。
     */
    static void writeOnTimeout(Context context) {
        // Kept under last_timestamp in the private kas_timeout preferences; apply writes
        // asynchronously and overwrites the previous value.
        context.getSharedPreferences("kas_timeout", Context.MODE_PRIVATE)
                .edit()
                .putLong("last_timestamp", System.currentTimeMillis())
                .apply();
    }

    static void onServiceReady() {
        serviceReady = true;
        Log.i(TAG, "onServiceReady: DaemonService is ready");
    }

    static void onServiceDestroyed() {
        serviceReady = false;
        Log.i(TAG, "onServiceDestroyed: DaemonService destroyed");
    }

    /**
     * Created once, by init or by an earlier setIdleTimeout, and never replaced.
     */
    private static IdleTimer idleTimer;

    /**
     * 初始化 IdleTimer（仅执行一次），但不启动计时。
     */
    private static void ensureIdleTimerInitialized() {
        ensureIdleTimerInitialized(0);
    }

    /**
     * 初始化 IdleTimer（仅执行一次），但不启动计时。
     */
    private static void ensureIdleTimerInitialized(int seconds) {
        // Creates the main-thread handler itself when needed; the timeout callback is installed
        // only here.
        if (idleTimer == null) {
            Log.i(TAG, "ensureIdleTimerInitialized: creating IdleTimer with timeout=" + seconds + "s");
            if (mainHandler == null) {
                // setIdleTimeout may come before init
                mainHandler = new Handler(Looper.getMainLooper());
            }
            idleTimer = new IdleTimer(mainHandler);
            idleTimer.setTimeout(seconds);
            idleTimer.setOnTimeoutCallback(new Runnable() {
                @Override
                public void run() {
                    Log.w(TAG, "Idle timeout reached");
                    // Nothing happens while the service is not ready, as when it failed to enter
                    // the foreground or was already destroyed; otherwise it is stopped through the
                    // init context, if that is still reachable.
                    if (!serviceReady) {
                        Log.w(TAG, "Idle timeout: service not ready, skip stop");
                        return;
                    }
                    Log.w(TAG, "Idle timeout: stopping DaemonService");
                    Context ctx = ctxRef != null ? ctxRef.get() : null;
                    if (ctx != null) {
                        stop(ctx);
                    }
                }
            });
        }
    }

    /**
     * 设置闲置等待时长。
     *
     * @param seconds 闲置等待时长（秒），0 表示关闭
     */
    public static void setIdleTimeout(int seconds) {
        Log.i(TAG, "setIdleTimeout: " + seconds + "s");
        // 0 or a negative value turns the timer off; a countdown already running keeps the delay
        // it was posted with.
        if (idleTimer == null) {
            ensureIdleTimerInitialized(seconds);
        } else {
            idleTimer.setTimeout(seconds);
        }
    }

    /**
     * 启动闲置等待计时器。
     * 如果 Service 尚未准备好，会延迟等待再启动。
     * 调用此方法必须先通过 init() 初始化 IdleTimer。
     */
    public static void startIdleTimer() {
        if (idleTimer == null) {
            Log.w(TAG, "startIdleTimer: idleTimer not initialized, call init() first");
            return;
        }

        // Timeout 0 means off; checking here avoids queuing a retry that could not start the
        // timer.
        if (idleTimer.timeoutMs == 0) {
            Log.w(TAG, "startIdleTimer: ignored, timeout=0");
            return;
        }

        if (serviceReady) {
            Log.i(TAG, "startIdleTimer: service ready, starting immediately. Timeout:" + idleTimer.timeoutMs / 1000 + "s");
            idleTimer.start();
            return;
        }

        // Service 尚未准备好，计算延迟时间
        int delay;
        if (isFirstLifecycle) {
            // 首次生命周期，等待 200ms
            delay = DELAY_FIRST_LIFECYCLE_MS;
        } else {
            // 非首次生命周期，等待 1000ms
            delay = DELAY_NORMAL_MS;
        }
        // 在计算的等待延迟基础上再额外增加 500ms 缓冲，用来确认 Service 已启动
        delay += DELAY_SERVICE_NOT_READY_EXTRA_MS;
        Log.i(TAG, "startIdleTimer: service not ready, retry after " + delay + "ms");

        // Only one retry is made; if the service is still not ready, the timer stays off until
        // startIdleTimer is called again. Example: in the first lifecycle the retry runs after 200
        // + 500 = 700 ms. The runnable is kept so endIdleTimer can remove it.
        mainHandler.postDelayed(idleTimerRetry = new Runnable() {
            @Override
            public void run() {
                if (serviceReady) {
                    Log.i(TAG, "startIdleTimer retry: service now ready, starting. Timeout:" + idleTimer.timeoutMs / 1000 + "s");
                    idleTimer.start();
                } else {
                    Log.w(TAG, "startIdleTimer retry: service still not ready, giving up");
                }
            }
        }, delay);
    }

    /**
     * 结束闲置等待计时器。
     * 被用作终态，将闲置等待计时器置为 IDLE 状态，不会触发超时动作。
     */
    public static void endIdleTimer() {
        if (idleTimer == null) {
            Log.i(TAG, "endIdleTimer: idleTimer not initialized");
            return;
        }

        // A retry still waiting for the service would start the timer after it was ended.
        mainHandler.removeCallbacks(idleTimerRetry);
        // end moves the timer to IDLE and removes its scheduled check, so the timeout callback
        // does not run.
        if (idleTimer.getState() == IdleTimer.State.RUNNING) {
            Log.i(TAG, "endIdleTimer: idleTimer running, terminate immediately");
            idleTimer.end();
        } else {
            Log.i(TAG, "endIdleTimer: idleTimer not running, nothing to do");
        }
    }
}
