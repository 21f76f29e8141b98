/*
 * Back on a pay web page first steps back through the page's own history. Only when no history is
 * left does it end the flow, by sending a user-abort event to the controller registered under the
 * fragment's getType(). Any other fragment, or a route with no live controller, gets the base
 * class's back.
 */
package com.netease.epay.sdk.pay.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.netease.epay.sdk.base.error.ErrorConstant;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.ui.FragmentLayoutActivity;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerRouter;

/**
 * A pay page that shows a web page (a {@link WebPayFullFragment}). Back goes back in the page's
 * history first; leaving the page ends the flow that the fragment's type names as the user's
 * abort.
 */
public abstract class WebActivity extends FragmentLayoutActivity {

    @Override
    public void back(View v) {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof WebPayFullFragment) {
            WebPayFullFragment webFragment = (WebPayFullFragment) fragment;
            // goBack() returns true when it moved the WebView back, so the activity stays open.
            if (webFragment.goBack()) {
                return;
            }
            BaseController controller = ControllerRouter.getController(webFragment.getType());
            if (controller != null) {
                controller.deal(new BaseEvent(ErrorConstant.CUSTOM_CODE.USER_ABORT, this));
                return;
            }
        }
        // Reached for fragments that are not web pages, and when no controller is registered for
        // the route, so the page still closes.
        super.back(v);
    }
}
