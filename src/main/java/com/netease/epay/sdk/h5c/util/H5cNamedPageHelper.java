/*
 * Derives a tracking name for an h5c page from the url its fragment was given.
 */
package com.netease.epay.sdk.h5c.util;

import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.netease.epay.sdk.h5c.ui.H5CWebViewActivity;
import com.netease.epay.sdk.h5c.ui.H5CWebViewFragment;

/**
 * The name under which an h5c page is tracked: the path of the url that it shows.
 */
public class H5cNamedPageHelper {

    public static String getPageName(H5CWebViewActivity activity) {
        // The url comes from the arguments of the fragment found by TAG, not from the WebView's
        // current page.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(H5CWebViewFragment.TAG);
        String url = fragment != null && fragment.getArguments() != null ? fragment.getArguments().getString("url") : null;
        String path = TextUtils.isEmpty(url) ? null : Uri.parse(url).getPath();
        // Falls back to "h5c" when there is no fragment, url or path; a url whose path is /a/b
        // with a query gives /a/b.
        return TextUtils.isEmpty(path) ? "h5c" : path;
    }
}
