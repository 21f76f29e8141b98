/*
 * Hosts the add-card flow for the "card" controller and reports the outcome to it. It opens only
 * while that controller is registered. A bind success from AddCard1Fragment arrives in
 * setShortPwd, which packs quickPayId and phone into a success event, while back at the first step
 * sends a user-abort event. Both go through deal, which closes the page itself if the controller
 * is gone.
 */
package com.netease.epay.sdk.base_card.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.netease.epay.sdk.base.error.ErrorConstant;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.ui.FragmentLayoutActivity;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base_card.CardController;
import com.netease.epay.sdk.base_card.biz.IShortPwdConfig;
import com.netease.epay.sdk.controller.ControllerRouter;

import org.json.JSONObject;

/**
 * The page of the "card" route: {@link AddCardFragment}, then {@link AddCard1Fragment}. Back steps
 * back to the card number, and from there ends the flow with the user-abort code.
 */
public class AddCardActivity extends FragmentLayoutActivity implements IShortPwdConfig {

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        // Without the controller nothing could receive the result, so the page finishes before the
        // base setup runs.
        if (ControllerRouter.getController("card") == null) {
            finish();
            return;
        }
        super.onCreateSdkActivity(savedInstanceState);
    }

    @Override
    public Fragment getFirstFragment() {
        return new AddCardFragment();
    }

    @Override
    protected boolean isTransparentStatusBar() {
        return false;
    }

    @Override
    public void back(View v) {
        // With AddCard1Fragment on the back stack, pushed there by AddCardFragment.nextStep, back
        // returns to the number step instead of ending the flow.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            deal(new BaseEvent(ErrorConstant.CUSTOM_CODE.USER_ABORT, this));
        }
    }

    /** The card is bound: the caller gets its quickPayId and the phone that the bank keeps for it. */
    @Override
    public void setShortPwd(String quickPayId) {
        JSONObject otherParams = new JSONObject();
        LogicUtil.jsonPut(otherParams, "quickPayId", quickPayId);
        Fragment current = getCurrentFragment();
        if (current instanceof AddCard1Fragment) {
            // The phone is added only when the current page is AddCard1Fragment, which stored it
            // just before calling here.
            LogicUtil.jsonPut(otherParams, "mobilePhone", ((AddCard1Fragment) current).getMobilePhone());
        }
        // The success event carries the JSON in obj for the controller to read.
        BaseEvent event = new BaseEvent("000000", null, this);
        event.obj = otherParams;
        deal(event);
    }

    private void deal(BaseEvent event) {
        CardController controller = (CardController) ControllerRouter.getController("card");
        if (controller != null) {
            controller.deal(event);
        } else {
            finish();
        }
    }
}
