/*
 * Transparent activity that picks, from the type and fingerprint status in its launch intent,
 * which verification path to start: password verification through the "verifyPwd" controller, a
 * server query that chooses between the fingerprint dialog and that password path, a message
 * dialog, or the fingerprint authentication fragment. Outcomes that end here go through exit,
 * which finishes the activity and then reports the code and message to the controller registered
 * as "finger". Callers launch it with gotoFingerprintActivity, which writes the same three extra
 * keys that onCreateSdkActivity reads back.
 */
package com.netease.epay.sdk.finger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.model.FingerprintDto;
import com.netease.epay.sdk.base.model.FingerprintStatus;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.ui.OnlyMessageFragment;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.wallet.R;

import org.json.JSONObject;

public class FingerprintActivity extends SdkActivity {
    /**
     * Only KEY_TYPE is public; all three keys are written by gotoFingerprintActivity and read in
     * onCreateSdkActivity.
     */
    public static final String KEY_TYPE = "finger_type";
    private static final String KEY_FLAG = "finger_flag";
    private static final String KEY_UUID = "finger_uuid";

    /**
     * Read from the intent on create and passed to the password-verify JSON and to
     * FingerprintVerifyFragment; it is null when the extra is absent.
     */
    private String uuid;

    /**
     * Whatever code and description the message dialog returns go straight to exit, so closing
     * that dialog ends this activity.
     */
    private OnlyMessageFragment.IOnlyMessageCallback mOnlyMessageCallback = new OnlyMessageFragment.IOnlyMessageCallback() {

        @Override
        public void callback(String retCode, String retDesc) {
            exit(retCode, retDesc);
        }
    };

    /**
     * The activity is finished before the result is forwarded; if no "finger" controller is
     * registered the result is dropped, but the activity still closes.
     */
    private void exit(String code, String msg) {
        finish();
        FingerController controller = (FingerController) ControllerRouter.getController("finger");
        if (controller != null) {
            controller.deal(new FingerEvent(code, msg));
        }
    }

    public static void gotoFingerprintActivity(Context context, int fingerStatus, int type, String uuid) {
        Intent intent = new Intent(context, FingerprintActivity.class);
        intent.putExtra(KEY_FLAG, fingerStatus);
        intent.putExtra(KEY_TYPE, type);
        intent.putExtra(KEY_UUID, uuid);
        context.startActivity(intent);
    }

    /**
     * Builds the verify JSON with arguments 1, 3 and the uuid; success and failure both go to
     * exit, so this path always closes the activity with the result's code and message.
     */
    private void gotoVerifyShort() {
        JSONObject builder = ControllerJsonBuilder.getVerifyPwdJson(1, 3, uuid);
        ControllerRouter.route("verifyPwd", this, builder, new ControllerCallback() {
            @Override
            public void dealResult(ControllerResult result) {
                exit(result.code, result.msg);
            }
        });
    }

    private void queryCanUseFinger() {
        // Sends a request with an empty JsonBuilder body; a failure not handled elsewhere falls
        // back to password verification instead of ending the flow.
        HttpClient.startRequest("query_fingerprint.htm", new JsonBuilder().build(), false, this, new NetCallback<FingerprintStatus>() {
            @Override
            public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
                gotoVerifyShort();
            }

            @Override
            public void success(FragmentActivity activity, FingerprintStatus data) {
                FingerprintDto fingerprintDto = data.fingerprintPermissionDto;
                //能使用指纹，弹出掉指纹验证弹框
                if (fingerprintDto != null && fingerprintDto.isCanUseFingerprintPay) {
                    // On this path the fragment reports its outcome to the "finger" controller
                    // itself rather than through exit.
                    new FingerprintVerifyFragment().show(FingerprintActivity.this, uuid);
                }
                //不能使用指纹，进入验短页面
                else {
                    gotoVerifyShort();
                }
            }
        });
    }

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        setContentView(R.layout.epaysdk_actv_transparent);

        // Missing extras default to 0, so a missing flag sends type 4 to password verification and
        // type 1 to the message dialog.
        int fingerStatus = getIntent().getIntExtra(KEY_FLAG, 0);
        int type = getIntent().getIntExtra(KEY_TYPE, 0);
        uuid = getIntent().getStringExtra(KEY_UUID);

        // For type 4, a status of 0 or below, e.g. 0 or -1, skips the server query and goes
        // straight to password verification.
        if (type == 4) {
            if (fingerStatus <= 0) {
                gotoVerifyShort();
            } else {
                queryCanUseFinger();
            }
        } else if (type == 1) {
            // 点击页面开启指纹,指纹状态fingerStatus等于0，先弹掉框提示去系统设置开启指纹
            if (fingerStatus == 0) {
                // The dialog is created with code "FC0000"; its callback forwards that code to
                // exit.
                LogicUtil.showFragmentInActivity(OnlyMessageFragment.getInstance("FC0000", "\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5b8c\u6210\u6307\u7eb9\u8bbe\u7f6e\uff0c\u4ee5\u4fbf\u5728\u7f51\u6613\u652f\u4ed8\u4e2d\u4f7f\u7528\u6307\u7eb9\u652f\u4ed8", mOnlyMessageCallback), FingerprintActivity.this);
            } else {
                // Any non-zero status, negative included, takes this branch: password verification
                // with arguments 1, 1 and no uuid, with "verify_url_choose" overridden to
                // "validate_pwd.htm".
                JSONObject builder = ControllerJsonBuilder.getVerifyPwdJson(1, 1, null);
                LogicUtil.jsonPut(builder, "verify_url_choose", "validate_pwd.htm");
                ControllerRouter.route("verifyPwd", this, builder, new ControllerCallback() {
                    @Override
                    public void dealResult(ControllerResult result) {
                        if (result.isSuccess) {
                            // Only a successful password check opens the authentication fragment,
                            // with the same type 1.
                            FingerprintAuthenticationFragment.getInstance(FingerprintActivity.this, type);
                        } else {
                            exit(result.code, result.msg);
                        }
                    }
                });
            }
        } else if (type == 5 || type == 6 || type == 7) {
            // Types 5, 6 and 7 skip password verification; any other type value starts nothing
            // here.
            FingerprintAuthenticationFragment.getInstance(FingerprintActivity.this, type);
        }
    }
}
