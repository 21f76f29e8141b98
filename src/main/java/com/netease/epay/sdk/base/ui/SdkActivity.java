package com.netease.epay.sdk.base.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.util.FrameworkActivityManager;

/**
 * Base of the SDK's pages: it keeps them in the {@link FrameworkActivityManager}, applies the
 * orientation that {@link BaseData#screenOrientation} asks for, and sends the back key to
 * {@link #back(View)}. Subclasses build themselves in {@link #onCreateSdkActivity}.
 */
public abstract class SdkActivity extends FragmentActivity {

    protected abstract void onCreateSdkActivity(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (shouldLockScreenOrientation()) {
            setRequestedOrientation(BaseData.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    ? BaseData.screenOrientation
                    : isLandScape() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        if (isTransparentStatusBar()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        FrameworkActivityManager.getInstance().push(this);
        onCreateSdkActivity(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FrameworkActivityManager.getInstance().pop(this);
        if (shouldUnlockScreenOrientation()) {
            BaseData.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    @Override
    public void onBackPressed() {
        back(null);
    }

    /** The back key and the title bar's back button. */
    public void back(View v) {
        finish();
    }

    protected boolean isTransparentStatusBar() {
        return true;
    }

    protected boolean shouldLockScreenOrientation() {
        return false;
    }

    /** Whether the orientation that this page forced is given up when it closes. */
    protected boolean shouldUnlockScreenOrientation() {
        return false;
    }

    protected boolean isLandScape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
