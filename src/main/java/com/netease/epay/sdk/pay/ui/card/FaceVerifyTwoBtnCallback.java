/*
 * Acts as the button callback for the dialog that CardPayActivity shows when pay.htm returns
 * -7402, with the response's retdesc as the message. The left button finishes the activity and
 * reports the response code to the pay controller, or to ExitUtil when no controller exists. The
 * right button routes to face verification with "promote_limit" and, on success, sends a fresh
 * bind-card pay request through SignRequest.
 */
package com.netease.epay.sdk.pay.ui.card;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.ExitUtil;
import com.netease.epay.sdk.base.core.BaseConstants;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.model.SupportCouponInfo;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.simpleimpl.SimpleFaceCallback;
import com.netease.epay.sdk.base.ui.TwoButtonMessageFragment;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base_card.model.SupportAddBank;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.pay.PayController;
import com.netease.epay.sdk.pay.R;

import org.json.JSONObject;

class FaceVerifyTwoBtnCallback extends TwoButtonMessageFragment.ITwoBtnFragCallback {
    @Override
    public String getMsg() {
        return response.retdesc;
    }

    @Override
    public String getRight() {
        return activity.getResources().getString(R.string.epaysdk_face_verify);
    }

    @Override
    public void leftClick() {
        // The activity finishes before the failure is reported, so the payment ends on this code.
        activity.finish();
        PayController controller = (PayController) ControllerRouter.getController("pay");
        if (controller != null) {
            controller.deal(new BaseEvent(response.retcode, response.retdesc, activity));
        } else {
            ExitUtil.failCallback(response.retcode, response.retdesc);
        }
    }

    @Override
    public void rightClick() {
        ControllerRouter.route("face", activity, ControllerJsonBuilder.getFaceJson("promote_limit", null), new SimpleFaceCallback(activity) {
            @Override
            public void success(Object obj) {
                JSONObject jsonObject = new JsonBuilder()
                        .addBizType()
                        .build();
                // Removes the quick-pay id and the sign card fields that the built JSON may carry,
                // so the retry sends only what is added below.
                jsonObject.remove(BaseConstants.KEY_QUICKPAYID);

                jsonObject.remove(BaseConstants.KEY_SIGN_ENCRYPT_CARDNO);
                jsonObject.remove(BaseConstants.KEY_SIGN_TOKEN);
                jsonObject.remove(BaseConstants.KEY_SIGN_VALIDDATE);
                jsonObject.remove(BaseConstants.KEY_SIGN_PHONENO);
                // The voucher id is removed and then set again only when a VOUCHER coupon applies.
                jsonObject.remove(BaseConstants.KEY_VOUCHER_ID);

                LogicUtil.jsonPut(jsonObject, BaseConstants.KEY_CHALLENGETYPE, BaseConstants.CHALLENGETYPE_NONE);
                PayController.addPasswordFreePayInfo(jsonObject);

                // Only REALTIME and VOUCHER coupons are carried over here. A HONGBAO coupon adds
                // nothing to this request.
                if (SupportAddBank.payCard != null && SupportAddBank.payCard.couponInfo != null) {
                    SupportCouponInfo couponInfo = SupportAddBank.payCard.couponInfo;
                    if (BaseConstants.COUPON_TYPE_REALTIME.equals(couponInfo.couponType)) {
                        LogicUtil.jsonPut(jsonObject, BaseConstants.KEY_PROMOTIONID, couponInfo.id);
                    } else if (BaseConstants.COUPON_TYPE_VOUCHER.equals(couponInfo.couponType)) {
                        LogicUtil.jsonPut(jsonObject, BaseConstants.KEY_VOUCHER_ID, couponInfo.id);
                    }
                }
                SignRequest.sendPayRequest(activity, BaseConstants.BINDCARDPAY, jsonObject);
            }
        });
    }

    /**
     * The dialog host and the -7402 response whose retcode and retdesc drive the message and the
     * reported failure. The constructor sets both.
     */
    FragmentActivity activity;
    NewBaseResponse response;

    FaceVerifyTwoBtnCallback(FragmentActivity activity, NewBaseResponse response) {
        this.activity = activity;
        this.response = response;
    }
}
