/*
 * Base of the phone-change presenters. Each holds its page and finds the flow's controller by
 * route name instead of keeping a reference, so every caller must handle a null controller.
 */
package com.netease.epay.sdk.rephone.presenter;

import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.rephone.ModifyPhoneController;
import com.netease.epay.sdk.rephone.ui.AbsChangePhoneActivity;

/**
 * The requests behind a page of the phone change; made by the page for itself.
 */
public class AbsPresenter<A extends AbsChangePhoneActivity> {
    protected A activity;

    protected AbsPresenter(A activity) {
        this.activity = activity;
    }

    protected ModifyPhoneController controller() {
        return (ModifyPhoneController) ControllerRouter.getController("modifyPhone");
    }

    protected String uuid() {
        ModifyPhoneController controller = controller();
        return controller != null ? controller.uuid : null;
    }

    /**
     * Afterwards activity is null; BindPhonePresenter's failure handler checks for that before it
     * touches the page.
     */
    public void release() {
        activity = null;
    }
}
