/*
 * Keeps a weak reference to the activity last resumed in the app, for crash code that needs the
 * foreground page. init registers the shared instance with the application's lifecycle callbacks;
 * after that, resume sets the current activity and destroy clears it if it was current.
 */
package com.netease.androidcrashhandler.thirdparty.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Follows the app's activities and keeps the one last resumed as the current one.
 */
public class Lifecycle implements Application.ActivityLifecycleCallbacks {
    /**
     * One shared tracker; getInstence always returns it.
     */
    private static final Lifecycle sInstance = new Lifecycle();

    /**
     * Weak, so tracking never keeps a finished activity alive; volatile, so getCurrentActivity
     * reads the latest one without a lock.
     */
    private volatile WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);
    private Application mApplication;

    public static Lifecycle getInstence() {
        return sInstance;
    }

    /**
     * Registers for the activity callbacks of the context's application, once for each
     * application. An Activity given here is taken as the current one, since it was resumed
     * before registration could see it.
     */
    public synchronized void init(Context context) {
        if (context instanceof Activity) {
            mCurrentActivity = new WeakReference<>((Activity) context);
        }
        // A null context leaves registration as it was.
        Application application = context == null ? null : (Application) context.getApplicationContext();
        // Calling init again with the same application only updates the current activity, so
        // callbacks are never registered twice for it.
        if (application != null && application != mApplication) {
            application.registerActivityLifecycleCallbacks(this);
            mApplication = application;
        }
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroying any other activity leaves the current one in place.
        if (mCurrentActivity.get() == activity) {
            mCurrentActivity = new WeakReference<>(null);
        }
    }
}
