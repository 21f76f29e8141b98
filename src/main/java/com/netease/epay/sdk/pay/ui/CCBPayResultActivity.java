/*
 * Finishes itself as soon as it is created, so launching it only returns to the screen beneath;
 * any exception from that is reported under a code.
 */
package com.netease.epay.sdk.pay.ui;

import android.os.Bundle;

import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.util.ExceptionUtil;

public class CCBPayResultActivity extends SdkActivity {
    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        try {
            finish();
        } catch (Exception e) {
            ExceptionUtil.handleException(e, "EP1958");
        }

    }
}
