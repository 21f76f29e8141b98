/*
 * Shows a WebViewFragment for the URL passed under KEY_REDPAPER_URL, and exiting simply finishes
 * the activity. The URL is read before delegating to the base onCreateSdkActivity; without the
 * extra, couponMainUrl stays null.
 */
package com.netease.epay.sdk.wallet.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.netease.epay.sdk.base.ui.FragmentLayoutActivity;
import com.netease.epay.sdk.base.ui.WebViewFragment;

public class RedPaperActivity extends FragmentLayoutActivity {
    public static final String KEY_REDPAPER_URL = "key_redpaper_url";
    private String couponMainUrl;

    @Override
    public Fragment getFirstFragment() {
        return WebViewFragment.newInstance(true, couponMainUrl);
    }

    @Override
    public void interceptExit() {
        finish();
    }

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        if (getIntent() != null) {
            couponMainUrl = getIntent().getStringExtra(RedPaperActivity.KEY_REDPAPER_URL);
        }
        super.onCreateSdkActivity(savedInstanceState);
    }
}
