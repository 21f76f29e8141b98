/*
 * Transparent host activity that sends the deposit/withdraw home request for an optional quick-pay
 * id passed as an intent extra.
 */
package com.netease.epay.sdk.depositwithdraw.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.wallet.R;

public class DWTransparentActivity extends SdkActivity {
    public static void startActivity(Context context, String quickpayId){
        Intent intent = new Intent(context, DWTransparentActivity.class);
        // If an instance is already in the task, the activities above it are cleared instead of
        // stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        // This key must match the one that onCreateSdkActivity reads back.
        bundle.putString("quickPayId", quickpayId);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        setContentView(R.layout.epaysdk_actv_transparent);
        // quickPayId is null when there is no intent; the home request is still sent.
        String quickPayId = (getIntent() != null) ? getIntent().getStringExtra("quickPayId") : null;
        new DepositWithdrawHomeRequest(this, quickPayId).execute();
    }
}
