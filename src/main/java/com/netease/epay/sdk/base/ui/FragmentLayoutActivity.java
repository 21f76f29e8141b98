/*
 * Hosts one fragment at a time in fragment_content and handles the back key in two steps. Popping
 * the back stack comes first. At the bottom of the stack, exit goes through interceptExit, which
 * by default calls realExit; realExit notifies an IDemotePage flow of USER_ABORT and finishes.
 */
package com.netease.epay.sdk.base.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.netease.epay.sdk.base.api.IDemotePage;
import com.netease.epay.sdk.base.error.ErrorConstant;
import com.netease.epay.sdk.base.simpleimpl.TwoBtnFragCallback;

import com.netease.epay.sdk.base0.R;

/**
 * A page made of one fragment at a time; it starts with {@link #getFirstFragment()}, which may
 * give none.
 */
public abstract class FragmentLayoutActivity extends SdkActivity {

    public abstract Fragment getFirstFragment();

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        setContentView(R.layout.epaysdk_actv_fragment_layout);
        // On recreation the fragment manager restores the earlier fragment, so adding the first
        // one again would duplicate it.
        if (savedInstanceState == null) {
            Fragment first = getFirstFragment();
            if (first != null) {
                setContentFragment(first);
            }
        }
    }

    /** Back steps back through the fragments; from the first one the page is left. */
    @Override
    public void back(View v) {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            interceptExit();
        }
    }

    /** Leaving the page; a page may hold the user back first. */
    public void interceptExit() {
        // The default holds nobody back. An override may ask first and call realExit once the user
        // agrees.
        realExit();
    }

    /** The page is left: its flow hears of it (IDemotePage) and the page closes. */
    public void realExit() {
        // The abort is reported before finish, while the page still exists.
        if (this instanceof IDemotePage) {
            ((IDemotePage) this).exitNotify(ErrorConstant.CUSTOM_CODE.USER_ABORT);
        }
        finish();
    }

    /** One step back, asking nothing. */
    public void backFromCurrentFragment() {
        // Unlike back, an empty stack skips interceptExit and leaves at once.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            realExit();
        }
    }

    /** The question whether to verify (e.g. by face) to go on. */
    public DialogFragment getVerifyDialog(TwoBtnFragCallback callback) {
        // Both questions use the same two-button dialog by default; a page may override either one
        // alone.
        return TwoButtonMessageFragment.getInstance(callback);
    }

    /** The question whether to really leave a step that is under way. */
    public DialogFragment getExitTwiceConfirmDialog(TwoBtnFragCallback callback) {
        return TwoButtonMessageFragment.getInstance(callback);
    }

    public void setContentFragment(Fragment fragment) {
        // replace drops whatever sits in fragment_content, and nothing is added to the back stack,
        // so back never returns to the replaced fragment. commitAllowingStateLoss lets the change
        // go through even after state is saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, fragment).commitAllowingStateLoss();
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }
}
