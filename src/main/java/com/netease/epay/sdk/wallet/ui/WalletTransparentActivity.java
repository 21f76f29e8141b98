/*
 * Shows a screen with the transparent layout and starts AccountDetailRequest at once, passing
 * itself.
 */
package com.netease.epay.sdk.wallet.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.wallet.AccountDetailRequest;
import com.netease.epay.sdk.wallet.R;

public class WalletTransparentActivity extends SdkActivity {

    public static void startActivity(Context from, int channel) {
        Intent intent = new Intent(from, WalletTransparentActivity.class);
        // If an instance of this activity is already in the task, the activities above it are
        // cleared instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("channel", channel);
        from.startActivity(intent);
    }

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        setContentView(R.layout.epaysdk_actv_transparent);
        new AccountDetailRequest(this).execute();
    }
}
