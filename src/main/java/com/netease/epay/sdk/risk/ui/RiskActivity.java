/*
 * Picks the fragment for the check from the intent's challengeType, and sends a back press to the
 * risk controller as a user abort.
 */
package com.netease.epay.sdk.risk.ui;

import android.os.Bundle;
import android.view.View;

import com.netease.epay.sdk.base.error.ErrorConstant;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.risk.R;
import com.netease.epay.sdk.risk.RiskController;

/**
 * The transparent page of the risk route: it shows the check that challengeType names.
 */
public class RiskActivity extends SdkActivity {

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        setContentView(R.layout.epaysdk_actv_transparent);
        // After a recreation the fragment manager restores the fragment already shown, so adding
        // another one here would stack a second.
        if (savedInstanceState != null) {
            return;
        }
        String type = getIntent().getStringExtra("challengeType");
        // Any value other than "fingerprint" or "ursLoginPwd", including a missing type, gets the
        // short password, not marked as a degrade.
        RiskFragment fragment = "fingerprint".equals(type) ? RiskFpFragment.newInstance()
                : "ursLoginPwd".equals(type) ? RiskUrsLoginPwdFragment.newInstance()
                : RiskShortPwdFragment.newInstance(false);
        LogicUtil.showFragmentInActivity(fragment, this);
    }

    @Override
    public void back(View v) {
        RiskController controller = (RiskController) ControllerRouter.getController("risk");
        if (controller != null) {
            // The controller's deal finishes this page; only when no controller is found does the
            // normal back apply.
            controller.deal(new BaseEvent(ErrorConstant.CUSTOM_CODE.USER_ABORT, this));
        } else {
            super.back(v);
        }
    }
}
