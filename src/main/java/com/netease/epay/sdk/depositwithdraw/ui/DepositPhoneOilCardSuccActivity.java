/*
 * Result screen after a recharge card charge, showing the amount and expected arrival time passed
 * as extras by launch. The title bar done button, the finish button and Back all go through
 * clickFinish. That brings the deposit/withdraw activity forward with a finishSelf flag and
 * reports a fixed code to the "dw" controller; when no controller is registered, the screen only
 * finishes itself.
 */
package com.netease.epay.sdk.depositwithdraw.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.view.ActivityTitleBar;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.depositwithdraw.DepositWithdrawController;
import com.netease.epay.sdk.wallet.R;

/**
 * 充值卡
 */
public class DepositPhoneOilCardSuccActivity extends SdkActivity {

    private void clickFinish() {

        Intent intent = new Intent(this, DepositWithdrawActivity.class);
        // Clears the activities above the existing deposit/withdraw screen, this one included,
        // rather than opening a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putBoolean("finishSelf", true);
        intent.putExtras(bundle);
        startActivity(intent);

        DepositWithdrawController dwController = (DepositWithdrawController) ControllerRouter.getController("dw");
        if (dwController != null) {
            dwController.deal(new BaseEvent("000000", null, this));
        } else {
            finish();
        }

    }

    View.OnClickListener finishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clickFinish();

        }
    };

    /**
     * Finishes the calling form before starting this screen, so the form is not left in the back
     * stack.
     */
    public static void launch(SdkActivity activity, String amount, String expectedTime) {
        activity.finish();
        Intent intent = new Intent(activity, DepositPhoneOilCardSuccActivity.class);
        intent.putExtra("epaysdk_amount", amount);
        intent.putExtra("epaysdk_time_desc", expectedTime);
        activity.startActivity(intent);
    }


    @Override
    public void onBackPressed() {
        // Back behaves like the finish button instead of returning to the previous screen.
        clickFinish();
    }


    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        setContentView(R.layout.epaysdk_actv_phone_oil_deposit_succ);
        TextView tvExpectedTime = findViewById(R.id.tv_expectedtime);
        TextView tvAmount = findViewById(R.id.tv_amount);
        ActivityTitleBar titleBar = findViewById(R.id.atb);
        titleBar.setDoneListener(finishClickListener);
        findViewById(R.id.btn_withdraw_done).setOnClickListener(finishClickListener);

        Intent intent = getIntent();
        // Without an intent, both text views keep their layout defaults.
        if (intent != null) {
            tvExpectedTime.setText(intent.getStringExtra("epaysdk_time_desc"));
            tvAmount.setText(intent.getStringExtra("epaysdk_amount") + "元");
        }
    }
}
