/*
 * Decides, before a card is signed in a payment, whether a short pay password must be set first.
 * If it must, it runs the setPwd route, stores the result on the pay controller, and then calls
 * addCardNextStep, which subclasses override to continue. Callers go on by themselves only when
 * preSignPayCard returns false.
 */
package com.netease.epay.sdk.pay.ui.card;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.pay.PayController;

/**
 * A card added to pay with needs a short pay password on the account: when the account has none
 * (query_identity_info.htm said so), the user sets one first (route "setPwd"), which the payment
 * keeps until it is saved.
 */
class AddCardMustSetPwdPresenter {

    /** True when the presenter takes the flow on (a password is being set). */
    boolean preSignPayCard(FragmentActivity activity) {
        // With no identity info loaded, nothing is asked and the caller proceeds.
        if (BaseData.queryIdentityInfo == null || BaseData.queryIdentityInfo.hasShortPwd) {
            return false;
        }
        ControllerRouter.route("setPwd", activity, ControllerJsonBuilder.getSetPwdJson(true, false), this::afterSetPwd);
        return true;
    }

    protected void afterSetPwd(ControllerResult controllerResult) {
        PayController controller = (PayController) ControllerRouter.getController("pay");
        if (controller != null && controllerResult.otherParams != null) {
            controller.setShortPayPwd(controllerResult.otherParams.optString("psw", null));
        }
        // Runs after every setPwd outcome. SetPwdController puts psw only on success, so on an
        // abort optString yields null and setShortPayPwd gets null.
        addCardNextStep();
    }

    /** The card and its password are ready. */
    protected void addCardNextStep() {
    }
}
