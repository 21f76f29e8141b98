package com.netease.cc.org.webrtc.voiceengine;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the CC voice engine's Android set-up (outside code): follows the app going to the
 * background and back by its started activities, and tells the routing set with setRouting
 * (onBackgroundChange 1 in the background, 0 in front). One a running app.
 */
public class WebRtcAudioInitializer implements Application.ActivityLifecycleCallbacks {
    private static WebRtcAudioInitializer instance;
    private final Application application;
    private volatile WebRtcAudioRouting routing;
    /** Started activities; the one that sets this up is taken to be in front. */
    private int started;

    private WebRtcAudioInitializer(Context context) {
        started = context instanceof Activity ? 1 : 0;
        application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(this);
    }

    public static synchronized WebRtcAudioInitializer getInstance(Context context) {
        if (instance == null || instance.application != context.getApplicationContext()) {
            instance = new WebRtcAudioInitializer(context);
        }
        return instance;
    }

    public void setRouting(WebRtcAudioRouting routing) {
        this.routing = routing;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (started++ == 0) {
            notifyRouting(0);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (started > 0 && --started == 0) {
            notifyRouting(1);
        }
    }

    private void notifyRouting(int background) {
        WebRtcAudioRouting r = routing;
        if (r != null) {
            r.onBackgroundChange(background);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
