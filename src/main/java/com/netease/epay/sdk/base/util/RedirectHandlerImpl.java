/*
 * Decides redirects by asking the subclass for a fragment class per answer code: a code redirects
 * only when that class is not null. Handling a redirect shows the server's text as a toast and
 * puts a new instance of that class into the activity through
 * FragmentLayoutActivity.setContentFragment.
 */
package com.netease.epay.sdk.base.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.ui.FragmentLayoutActivity;

/**
 * Redirects of a page made of fragments: the code's step (a fragment class) replaces the current
 * one, and the server's message is shown.
 */
public abstract class RedirectHandlerImpl implements RedirectHandler {
    private final FragmentActivity activity;

    public RedirectHandlerImpl(FragmentActivity activity) {
        this.activity = activity;
    }

    /** The step of the code, or null when the code has none. */
    protected abstract Class getRedirectPageByCode(String code);

    @Override
    public boolean isRedirectOccur(String code) {
        // A null code never reaches the subclass.
        return code != null && getRedirectPageByCode(code) != null;
    }

    @Override
    public void handleRedirect(String code, String goToPage) {
        Class page = getRedirectPageByCode(code);
        // For an activity that is not a FragmentLayoutActivity nothing happens.
        if (page == null || !(activity instanceof FragmentLayoutActivity)) {
            return;
        }
        try {
            // The toast comes first. The class needs an accessible no-argument constructor; if
            // building or casting it fails, the error is logged under EP0003 and the page stays as
            // it was.
            ToastUtil.show(activity, goToPage);
            ((FragmentLayoutActivity) activity).setContentFragment((Fragment) page.getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            ExceptionUtil.handleException(e, "EP0003");
        }
    }
}
