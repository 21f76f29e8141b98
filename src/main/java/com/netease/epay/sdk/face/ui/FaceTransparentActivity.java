/*
 * Transparent step that routes face verification once the user's name is known. go2FaceActivity
 * first handles the degraded and h5c-scene cases, and both of these return early. Otherwise it
 * builds a bundle for the guide page from inherited fields (masked name, agreement info, check
 * type). Only the WEBANK_SDK channel has a guide page; any other channel reports 8004 to the
 * controller's callback. Every path that reaches the bundle finishes this activity.
 */
package com.netease.epay.sdk.face.ui;

import android.os.Bundle;
import android.text.TextUtils;

import com.netease.epay.sdk.base.util.ExceptionUtil;
import com.netease.epay.sdk.base.util.JumpUtil;
import com.netease.epay.sdk.base.util.PermissionUtils;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.face.controller.FaceController;
import com.netease.epay.sdk.face.util.FaceExitUtil;
import com.netease.epay.sdk.face.util.FaceWebankHelper;
import com.netease.epay.sdk.face_base.controller.BaseFaceController;
import com.netease.epay.sdk.face_base.ui.BaseFaceTransparentActivity;

public class FaceTransparentActivity extends BaseFaceTransparentActivity {

    @Override
    public BaseFaceController getFaceController() {
        // Returns the controller registered under "face", which may be null.
        return (BaseFaceController) ControllerRouter.getController("face");
    }

    @Override
    protected void go2FaceActivity(String userName) {
        BaseFaceController faceController = getFaceController();
        // When invoked by h5c and degraded, it returns without finishing this activity.
        if (faceController != null && faceController.isInvokeByH5c() && faceDegraded) {
            return;
        }
        // 刷脸服务降级，转为H5刷脸
        if (faceDegraded && faceController instanceof FaceController) {
            ((FaceController) faceController).degradeToH5Face();
            finish();
            return;
        }

        // In an h5c scene, invokeByH5c has already either ended the flow or started the Webank
        // flow.
        if (invokeByH5c()) {
            return;
        }

        Class activity = null;
        // 初始化刷脸引导页参数
        Bundle bundle = new Bundle();
        bundle.putString("maskName", formatUserName(userName));
        if (agreementInfo != null) {
            if (!TextUtils.isEmpty(agreementInfo.agreementTitle)) {
                bundle.putString("agreementText", agreementInfo.agreementTitle);
            }
            if (!TextUtils.isEmpty(agreementInfo.agreementAddress)) {
                bundle.putString("agreementUrl", agreementInfo.agreementAddress);
            }
            // The default checkbox state is stored even when the title and URL are empty.
            bundle.putBoolean("agreementCheckFlag", agreementInfo.defaultChooseAgreement);
        }

        // WEBANK_SDK is the only channel mapped to a page; any other value leaves activity null.
        if ("WEBANK_SDK".equals(suggestChannel)) {
            activity = FaceBeginWebankActivity.class;
            bundle.putString("checkType", checkType);
        }

        if (activity == null) {
            // Reports EP8004 to Sentry and 8004 to the controller's callback when one is set.
            ExceptionUtil.uploadSentry("EP8004", "此功能已停止维护");
            if (getFaceController() != null && getFaceController().callback != null) {
                getFaceController().callback.dealResult(new ControllerResult("8004", "此功能已停止维护"));
            }
            finish();
        } else {
            JumpUtil.go2Activity(this, activity, bundle);
            finish();
        }
    }

    private boolean invokeByH5c() {
        BaseFaceController faceController = getFaceController();
        if (faceController == null) {
            return false;
        }
        String bizType = faceController.getBizType();
        // 如果刷脸页面是由h5c混合框架调起
        if (bizType != null && bizType.startsWith("h5cScene_sdkFace")) {
            // 如果没有相机权限，直接结束刷脸
            if (!PermissionUtils.hasSelfPermissions(this, "android.permission.CAMERA")) {
                // In an h5c scene without camera permission, the flow ends with FC0102 and the
                // Webank upload is skipped.
                FaceExitUtil.finishFace(this, "FC0102", "未赋予权限");
                return true;
            }

            // With camera permission, the Webank identity upload starts directly and the guide
            // page is skipped.
            FaceWebankHelper faceWebankHelper = new FaceWebankHelper(this);
            // 发起微众SDK方式的刷脸认证
            faceWebankHelper.uploadIndifityInfo();
            return true;
        }
        return false;
    }

    /**
     * Keeps only the last character and replaces every earlier one with *: "ABC" becomes "**C", a
     * single "A" stays "A", and null or empty gives "".
     */
    private String formatUserName(String realName) {
        if (TextUtils.isEmpty(realName)) {
            return "";
        }
        StringBuilder nameBuilder = new StringBuilder();
        int length = realName.length();
        for (int i = 0, size = length - 1; i < size; i++) {
            nameBuilder.append('*');
        }
        nameBuilder.append(realName.charAt(length - 1));
        return nameBuilder.toString();
    }

}
