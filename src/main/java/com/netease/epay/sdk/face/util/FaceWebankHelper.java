/*
 * uploadIndifityInfo posts the face controller's bizType to face_webank_init.htm and gets back a
 * FaceOrder (orderNo, faceId). check runs FaceCheck on that order. A success posts orderNo, the
 * returned sign, and the controller's scene and uuid to face_webank_result.htm. Every ending,
 * server failures included, goes through FaceExitUtil.finishFace. The helper holds only the
 * activity; the order lives in the callbacks and is reused by retries.
 */
package com.netease.epay.sdk.face.util;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.face.R;
import com.netease.epay.sdk.face.fragment.RetryFragment;
import com.netease.epay.sdk.face_base.controller.BaseFaceController;
import com.netease.epay.sdk.model.JsonBuilder;

import org.json.JSONObject;

import stubs.face.FaceCheck;

/**
 * The face check of the WEBANK_SDK channel: face_webank_init.htm opens an order for the account's
 * identity, the face-check SDK (camera and liveness) runs on it, and face_webank_result.htm takes
 * its signed result. A failed check offers a retry; the end goes to {@link FaceExitUtil}.
 */
public class FaceWebankHelper {
    private final FragmentActivity activity;

    /**
     * Parsed from the init reply; a retry reuses the same order instead of asking the server for a
     * new one.
     */
    static class FaceOrder {
        String orderNo;
        String faceId;
    }

    public FaceWebankHelper(FragmentActivity activity) {
        this.activity = activity;
    }

    public void uploadIndifityInfo() {
        BaseFaceController controller = (BaseFaceController) ControllerRouter.getController("face");
        JSONObject json = new JsonBuilder().build();
        // bizType is null when no face controller is registered, but the request is still sent.
        LogicUtil.jsonPut(json, "bizType", controller != null ? controller.getBizType() : null);
        HttpClient.startRequest("face_webank_init.htm", json, false, activity, new NetCallback<FaceOrder>() {
            @Override
            public void success(FragmentActivity act, FaceOrder order) {
                check(order);
            }

            @Override
            public void onUnhandledFail(FragmentActivity act, NewBaseResponse response) {
                super.onUnhandledFail(act, response);
                // An init failure ends the check with the server's retcode and retdesc.
                FaceExitUtil.finishFace(activity, response.retcode, response.retdesc);
            }
        });
    }

    private void check(FaceOrder order) {
        // The callback gives success, a code, a message and the signed result; only success, msg
        // and sign are read.
        FaceCheck.start(activity, order.faceId, order.orderNo, (success, code, msg, sign) -> {
            if (!success) {
                // A failed check shows a two-button dialog with FaceCheck's message. Cancel ends
                // with FC0103, and retry runs check again on the same order.
                RetryFragment.getInstance(msg, new RetryFragment.ITitleTwoBtnFragCallback() {
                    @Override
                    public void leftClick() {
                        FaceExitUtil.finishFace(activity, "FC0103", msg);
                    }

                    @Override
                    public void rightClick() {
                        // Retry calls check again, and each further failure shows a fresh dialog;
                        // the number of attempts has no limit.
                        check(order);
                    }

                    @Override
                    public String getLeft() {
                        return activity.getString(R.string.epaysdk_cancel);
                    }

                    @Override
                    public String getRight() {
                        return activity.getString(R.string.epaysdk_face_retry);
                    }
                }).show(activity.getSupportFragmentManager(), "RetryFragment");
                // Nothing is sent to the server for a failed check.
                return;
            }
            JSONObject json = new JsonBuilder().build();
            LogicUtil.jsonPut(json, "orderNo", order.orderNo);
            LogicUtil.jsonPut(json, "sign", sign);
            // scene and uuid are added only when a face controller is registered; otherwise the
            // request carries only orderNo and sign.
            BaseFaceController controller = (BaseFaceController) ControllerRouter.getController("face");
            if (controller != null) {
                LogicUtil.jsonPut(json, "scene", controller.scene);
                LogicUtil.jsonPut(json, "uuid", controller.uuid);
            }
            HttpClient.startRequest("face_webank_result.htm", json, false, activity, new NetCallback<Object>() {
                @Override
                public void success(FragmentActivity act, Object data) {
                    // The server accepted the signed result, so the check ends with 000000 and no
                    // message.
                    FaceExitUtil.finishFace(activity, "000000", null);
                }

                @Override
                public void onUnhandledFail(FragmentActivity act, NewBaseResponse response) {
                    super.onUnhandledFail(act, response);
                    FaceExitUtil.finishFace(activity, response.retcode, response.retdesc);
                }
            });
        });
    }
}
