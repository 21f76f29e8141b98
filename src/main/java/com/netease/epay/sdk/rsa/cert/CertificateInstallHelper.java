package com.netease.epay.sdk.rsa.cert;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.network.LoadingHandler;
import com.netease.epay.sdk.base.ui.LoadingFragment;

/**
 * Helper class for certificate installation progress UI operations.
 */
public class CertificateInstallHelper {

    /**
     * Check if the activity is H5CWebViewActivity
     */
    public static boolean isH5cWebView(FragmentActivity activity) {
        if (activity == null) return false;
        // Matches on part of the simple class name, so any class whose name contains it also
        // counts.
        return activity.getClass().getSimpleName().contains("H5CWebViewActivity");
    }

    /**
     * Update the loading fragment to show "Installing Certificate" style progress
     */
    public static void showInstallingProgress(FragmentActivity activity) {
        LoadingFragment loadingFragment = LoadingHandler.getInstance().getCurrentLoadingFragment(activity);
        // Does nothing when the activity has no current loading fragment.
        if (loadingFragment != null) {
            loadingFragment.updateStyleProgress("正在安装证书");
        }
    }

    /**
     * Update the loading fragment to show success toast and dismiss after 500ms
     */
    public static void showInstallingSuccess(FragmentActivity activity) {
        LoadingFragment loadingFragment = LoadingHandler.getInstance().getCurrentLoadingFragment(activity);
        // Dismissal is scheduled only when a loading fragment exists; otherwise the call does
        // nothing.
        if (loadingFragment != null) {
            loadingFragment.updateToastStyle("安装成功");
            LoadingHandler.getInstance().dismissLoadingAppend(activity, 500);
        }
    }

}
