/*
 * A base fragment whose backKeyAction defaults to false, leaving the back key to its page.
 */
package com.netease.epay.sdk.base.ui;

import androidx.fragment.app.Fragment;

/**
 * A fragment that fills its page; it may take the back key first.
 */
public class FullSdkFragment extends Fragment {

    /** True when the fragment handled the back key itself. */
    public boolean backKeyAction() {
        return false;
    }
}
