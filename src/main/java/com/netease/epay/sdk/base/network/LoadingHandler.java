/*
 * Shows one tagged LoadingFragment per activity and counts open requests, so the dialog closes
 * only when the last of them ends. The count is one number held by the singleton and shared by all
 * activities.
 */
package com.netease.epay.sdk.base.network;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.ui.LoadingFragment;

/**
 * The loading dialog shown over an activity while its requests run; nested requests share it.
 */
public class LoadingHandler {
    private static final String TAG = "epaysdk_loading";
    private static final LoadingHandler INSTANCE = new LoadingHandler();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Show calls not yet matched by a dismiss.
     */
    private int count;

    public static LoadingHandler getInstance() {
        return INSTANCE;
    }

    public void showLoading(FragmentActivity act) {
        // Counted even when no dialog is shown (a finishing activity or saved state), so each show
        // still needs its dismiss.
        count++;
        // Showing after the state is saved would throw, so the dialog is skipped then; the tag
        // check keeps a second dialog from stacking.
        if (getCurrentLoadingFragment(act) == null && !act.isFinishing() && !act.getSupportFragmentManager().isStateSaved()) {
            new LoadingFragment().show(act.getSupportFragmentManager(), TAG);
        }
    }

    public LoadingFragment getCurrentLoadingFragment(FragmentActivity act) {
        if (act == null) {
            return null;
        }
        Fragment f = act.getSupportFragmentManager().findFragmentByTag(TAG);
        return f instanceof LoadingFragment ? (LoadingFragment) f : null;
    }

    public void dismissLoading(FragmentActivity act) {
        // Never goes below zero. E.g. two shows give 2; the first dismiss leaves 1 and the dialog
        // stays; the second gives 0 and closes it.
        count = Math.max(0, count - 1);
        if (count == 0) {
            LoadingFragment f = getCurrentLoadingFragment(act);
            if (f != null) {
                // Allows state loss, so closing still works after the activity has saved its
                // state.
                f.dismissAllowingStateLoss();
            }
        }
    }

    /** Closes the dialog after ms, so that its last text can be read. */
    public void dismissLoadingAppend(final FragmentActivity act, long ms) {
        handler.postDelayed(() -> {
            // Resets the count, so the dialog closes even while requests are still counted.
            count = 0;
            dismissLoading(act);
        }, ms);
    }
}
