/*
 * Checks that CertificateInstallHelper reuses the loading dialog already shown by LoadingHandler
 * for the same activity. The installing step sets the dialog's text and shows its spinner. Success
 * swaps the text, hides the spinner and then closes the dialog after a short delay.
 */
package com.netease.epay.sdk.rsa.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.network.LoadingHandler;
import com.netease.epay.sdk.base.ui.LoadingFragment;
import com.netease.epay.sdk.base0.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CertificateInstallHelperTest {

    @Test
    public void installingThenInstalledOnTheCurrentLoadingDialog() {
        FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A plain FragmentActivity is not treated as an H5c web view.
        assertFalse(CertificateInstallHelper.isH5cWebView(act));
        LoadingHandler.getInstance().showLoading(act);
        // showLoading commits its fragment asynchronously, so the looper is run first; otherwise
        // getCurrentLoadingFragment would find nothing.
        shadowOf(Looper.getMainLooper()).idle();

        CertificateInstallHelper.showInstallingProgress(act);
        // The helper changes this same fragment rather than adding a new one, so one reference
        // serves both checks.
        LoadingFragment loading = LoadingHandler.getInstance().getCurrentLoadingFragment(act);
        assertEquals("正在安装证书", ((TextView) loading.requireView().findViewById(R.id.tv_loading)).getText().toString());
        assertEquals(View.VISIBLE, loading.requireView().findViewById(R.id.pb_loading).getVisibility());

        CertificateInstallHelper.showInstallingSuccess(act);
        assertEquals("安装成功", ((TextView) loading.requireView().findViewById(R.id.tv_loading)).getText().toString());
        assertEquals(View.GONE, loading.requireView().findViewById(R.id.pb_loading).getVisibility());
        // Advancing the main looper by 600 ms lets the delayed dismiss run. After that, no loading
        // fragment remains for the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(LoadingHandler.getInstance().getCurrentLoadingFragment(act));
    }
}
