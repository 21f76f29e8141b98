/*
 * Works out whether the app is in the foreground or background by counting activity starts minus
 * stops in one app-wide lifecycle callback. The result goes into isBackground and is sent to
 * native code through OrbitSDKAndroidSupport.onAppBackgroundChanged. registerLifeCycle accepts an
 * Application or an Activity, whose Application is used. Each such call registers another callback
 * with its own counter, and ts records when the latest registration happened.
 */
package com.netease.orbitsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class LifeCycleUtil {

    /**
     * Rewritten on every start and stop: true whenever the counter is zero or below. It starts
     * false before any event.
     */
    public static boolean isBackground = false;
    /**
     * Registration time in milliseconds, read only by the first onActivityStarted to check whether
     * it came within 1000 ms of registration.
     */
    private static long ts;

    public static void registerLifeCycle(Context context) {
        if (context instanceof Application) {
            registerLifeCycle((Application) context);
            return;
        }
        // Any other Context type, such as a Service, registers nothing and fails silently.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            registerLifeCycle(activity.getApplication());
            return;
        }

    }

    private static void registerLifeCycle(Application application) {
        ts = System.currentTimeMillis();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Because it starts at 1, a stop that arrives before any start takes it to 0 and
            // reports background.
            private short layerCnt = 1; // 页面层级
            private boolean firstStart = true;

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Within 1s of registration the count is reset before the first start is counted
                if (firstStart && System.currentTimeMillis() - ts < 1000) {
                    layerCnt = 0; // 时序错误，接口调用时，已经调用过onActivityStarted，
                }
                firstStart = false;

                // With the reset, that first start yields 1, not 2. This keeps a single later
                // stop able to report background, while a second activity started within the
                // window still counts.
                layerCnt++;
                isBackground = layerCnt <= 0;
                Log.i(OrbitSDKAndroidSupport.TAG, "onActivityStarted, to:" + layerCnt + ", background:" + isBackground);
                // This fires on every start that leaves the count positive, such as 1 to 2, not
                // only when leaving the background.
                if (!isBackground) {
                    OrbitSDKAndroidSupport.onAppBackgroundChanged(false);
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
                // Example: count 1, one stop gives 0, so background is reported. Extra stops drive
                // it negative, which still counts as background.
                layerCnt--;
                isBackground = layerCnt <= 0;
                Log.i(OrbitSDKAndroidSupport.TAG, "onActivityStopped, to:" + layerCnt + ", background:" + isBackground);
                if (isBackground) {
                    OrbitSDKAndroidSupport.onAppBackgroundChanged(true);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }
}
