/*
 * Every SDK page runs the same onCreate order: orientation request, super, status-bar insets, push
 * onto FrameworkActivityManager, then the subclass's onCreateSdkActivity. onDestroy pops it again.
 * It also routes refused permissions to a toast and an optional delegate, and can swallow the
 * touch gesture under way.
 */
package com.netease.epay.sdk.base.ui;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.util.FrameworkActivityManager;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.ToastUtil;

/**
 * Base of the SDK's pages: it keeps them in the {@link FrameworkActivityManager}, applies the
 * orientation that {@link BaseData#screenOrientation} asks for, and sends the back key to
 * {@link #back(View)}. Subclasses build themselves in {@link #onCreateSdkActivity}.
 */
public abstract class SdkActivity extends FragmentActivity {
    /** Not in front: between onPause and onResume. */
    protected boolean isBackground;

    protected abstract void onCreateSdkActivity(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, so the orientation is set before the page builds its
        // views.
        adjustScreenOrientation();
        super.onCreate(savedInstanceState);
        if (isTransparentStatusBar()) {
            // The status bar becomes translucent; the listener below keeps the content from
            // sliding under it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // the bar stays see-through over the page's background, its content below the bar
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener((v, insets) -> {
                // Only the top inset is applied, and left, right and bottom padding are reset to
                // 0. The insets are returned untouched for children.
                v.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                return insets;
            });
        }
        // Pushed before onCreateSdkActivity, so the page is tracked while the subclass builds it;
        // onDestroy pops it.
        FrameworkActivityManager.getInstance().push(this);
        onCreateSdkActivity(savedInstanceState);
    }

    protected void adjustScreenOrientation() {
        if (shouldLockScreenOrientation()) {
            // A value set in BaseData wins. Otherwise the current axis is kept: landscape maps to
            // sensor landscape (either side), anything else to portrait.
            setRequestedOrientation(BaseData.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    ? BaseData.screenOrientation
                    : isLandScape() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /** Who hears that a permission the page asked for was refused. */
    public interface PermissionDelegate {
        void onSDKPermissionDenied(int requestCode, String permission);
    }

    /**
     * Set by subclasses; when null, a refusal only shows the toast.
     */
    protected PermissionDelegate delegate;

    /** The user declined to open a permission that the page needs. */
    protected void onSDKPermissionCanceled() {
    }

    public void forceShowKeyboard(EditText editText) {
        if (editText != null) {
            editText.requestFocus();
            LogicUtil.showSoftInput(editText);
        }
    }

    private boolean touchEventIntercepted;

    /** The touch under way goes nowhere (its page is being replaced). */
    public void setTouchEventIntercepted() {
        touchEventIntercepted = true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchEventIntercepted) {
            // Drops every event of the current gesture, including its last one; the flag clears on
            // UP or CANCEL. E.g. DOWN, MOVE and UP are all swallowed, and the next DOWN is
            // dispatched normally.
            touchEventIntercepted = ev.getAction() != MotionEvent.ACTION_UP && ev.getAction() != MotionEvent.ACTION_CANCEL;
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** The dimmed backdrop of the pay dialog behind a see-through page. */
    public void setPayDialogBg() {
        // Black at 0x99/0xFF, about 60% opacity, over the content area.
        findViewById(android.R.id.content).setBackgroundColor(0x99000000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isBackground = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isBackground = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the push in onCreate, so the manager never holds a destroyed page.
        FrameworkActivityManager.getInstance().pop(this);
        if (shouldUnlockScreenOrientation()) {
            // The orientation is shared through BaseData, so clearing it lets later pages choose
            // their own. Only pages that opt in clear it.
            BaseData.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key takes the same path as the title bar button, so subclasses override
        // back alone.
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

    /** A refused permission: the page's explanation shows. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Stops at the shorter array. Only the first refused permission is reported, and the loop
        // ends there, so a request for several reports at most once.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                onSDKPermissionDenied(requestCode, permissions[i]);
                return;
            }
        }
    }

    protected void onSDKPermissionDenied(int requestCode, String permission) {
        // The toast comes first, then the delegate with the same code and permission.
        ToastUtil.show(this, getPermissionWarmingInfo());
        if (delegate != null) {
            delegate.onSDKPermissionDenied(requestCode, permission);
        }
    }

    /** What the page tells a user who refuses its permission. */
    protected String getPermissionWarmingInfo() {
        return null;
    }

    protected boolean isLandScape() {
        // Read from the current configuration, so it reflects the page as it is now shown.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
