/*
 * Handles two specific return codes from a deposit/withdraw response by showing a two-button
 * dialog. For any other code it returns false, so the caller handles the error itself. Cancel
 * hands the error back to the registered "dw" controller together with the activity. The add-card
 * button switches the shared CoreData.biz, routes into the "card" flow and restores the previous
 * biz in that flow's callback before handing the error to the "dw" controller.
 */
package com.netease.epay.sdk.depositwithdraw.ui;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.core.CoreData;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.model.EpayBiz;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.ui.TwoButtonMessageFragment;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.datac.DATrackUtil;
import com.netease.epay.sdk.depositwithdraw.DepositWithdrawController;
import com.netease.epay.sdk.model.BizType;
import com.netease.epay.sdk.wallet.R;

public class DWHomeErrorDeal {

    /**
     * Returns true only when the dialog was shown, meaning the response is consumed here.
     */
    protected boolean deal(FragmentActivity actv, NewBaseResponse response) {
        if ("080003".equals(response.retcode)
                || "040090".equals(response.retcode)) {
            // Records that a suggested action was offered, using the same code and description
            // that the button handlers later track.
            DATrackUtil.trackSuggestActionOccur("triggerSuggestAction", response.retcode, response.retdesc);
            TwoButtonMessageFragment.getInstance(new TwoButtonMessageFragment.ITwoBtnFragCallback() {

                @Override
                public String getMsg() {
                    return response.retdesc;
                }

                @Override
                public String getLeft() {
                    return actv.getString(R.string.epaysdk_cancel);
                }

                @Override
                public String getRight() {
                    return actv.getString(R.string.epaysdk_add_bankcard);
                }

                @Override
                public void leftClick() {
                    DATrackUtil.trackSuggestActionOccur("close", response.retcode, response.retdesc);
                    // The controller may no longer be registered, so a null result skips the
                    // hand-off.
                    DepositWithdrawController dwController = (DepositWithdrawController) ControllerRouter.getController("dw");
                    if (dwController != null) {
                        dwController.deal(new BaseEvent(response.retcode, response.retdesc, actv));
                    }
                }

                @Override
                public void rightClick() {
                    DATrackUtil.trackSuggestActionOccur("addCard", response.retcode, response.retdesc);
                    // Saves the current biz so the callback can put it back after the card flow,
                    // which runs with the upgrade-identity biz.
                    EpayBiz epayBiz = CoreData.biz;
                    CoreData.biz = BizType.BIZ_UPGRADE_IDENTITY;
                    ControllerRouter.route("card", actv, ControllerJsonBuilder.getCardJson(false, 4, null), new ControllerCallback() {
                        @Override
                        public void dealResult(ControllerResult controllerResult) {
                            CoreData.biz = epayBiz;
                            DepositWithdrawController dwController = (DepositWithdrawController) ControllerRouter.getController("dw");
                            if (dwController != null) {
                                // Unlike the cancel path, this event is built without the
                                // activity.
                                dwController.deal(new BaseEvent(response.retcode, response.retdesc));
                            }
                        }
                    });
                }


            }).show(actv.getSupportFragmentManager(),
                    TwoButtonMessageFragment.class.getSimpleName());

            return true;
        }
        return false;
    }

    /**
     * Returns a new handler each time; the class holds no state.
     */
    public static DWHomeErrorDeal newInstance() {
        return new DWHomeErrorDeal();
    }
}
