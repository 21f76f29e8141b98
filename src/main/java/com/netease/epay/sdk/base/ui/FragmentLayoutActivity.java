package com.netease.epay.sdk.base.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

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
        finish();
    }

    public void setContentFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, fragment).commitAllowingStateLoss();
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }
}
