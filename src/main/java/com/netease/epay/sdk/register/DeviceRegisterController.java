/*
 * Registers the device, either by opening RegisterActivity when the input asks for UI or by
 * sending RegisterDeviceRequest directly from here. The constructor reads the flags from the JSON
 * input, and start picks one of the two paths. Without UI, the request's own callback ends the
 * controller through exitByCallBack. With UI, the activity reports back through deal, which ends
 * the controller and closes the page on success.
 */
package com.netease.epay.sdk.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.epay.sdk.Constants;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.qconfig.ConfigQuery;
import com.netease.epay.sdk.base.util.AppUtils;
import com.netease.epay.sdk.base.util.LogUtil;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.model.JsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册设备：需要UI时拉起{@link RegisterActivity}，否则直接发起注册请求
 */
public class DeviceRegisterController extends BaseController {
    private boolean isNeedUI;
    private boolean isMustCookie;
    private boolean isNeedLoading;
    private String salt;
    private String epayToken;
    private String invokeSdkUrl;
    /**
     * Used only on the non-UI path. A failure passes the response's retcode and retdesc on, and a
     * success reports code "000000".
     */
    private RegisterDeviceRequest.RegisterResponseCallback registerCallback = new RegisterDeviceRequest.RegisterResponseCallback() {
        @Override
        public void registerFail(NewBaseResponse response) {
            exitByCallBack(new ControllerResult(response.retcode, response.retdesc, null, null));
        }

        @Override
        public void registerSucc() {
            ControllerResult result = new ControllerResult("000000", null, null, null);
            // The controller's bus object is handed back to the caller in result.obj.
            result.obj = getBus();
            exitByCallBack(result);
        }

    };

    public DeviceRegisterController(JSONObject data, ControllerCallback callback) throws JSONException {
        super(data, callback);
        // Only isNeedUI is required: getBoolean throws JSONException when the key is absent. The
        // other keys fall back to no cookie requirement, a shown loading view and empty strings.
        isNeedUI = data.getBoolean("isNeedUI");
        isMustCookie = data.optBoolean("isMustCookie", false);
        isNeedLoading = data.optBoolean("isNeedLoading", true);
        salt = data.optString("reRegisterSalt");
        epayToken = data.optString("epayToken");
        invokeSdkUrl = data.optString("invokeSdkUrl");
    }

    @Override
    public void deal(BaseEvent event) {
        // On success the controller is ended first, and then the page is finished if it is still
        // alive. Inside the epay app, RESULT_OK is set before finish so the caller that used
        // startActivityForResult sees the success.
        if (event.isSuccess) {
            exitByCallBack(new ControllerResult(event.code, event.msg, null, event.activity));
            if (event.activity != null && !event.activity.isFinishing()) {
                if (AppUtils.isEpayApp(event.activity) && event.activity instanceof RegisterActivity) {
                    event.activity.setResult(Activity.RESULT_OK);
                }
                event.activity.finish();
            }
        } else {
            // A failure does not go through exitByCallBack. The code and message go to the global
            // exit callback instead, and the page is not finished here.
            Constants.EXIT_CALLBACK.callback(event.code, event.msg);
        }
    }

    public String getInvokeSdkUrl() {
        return invokeSdkUrl;
    }

    @Override
    public void start(Context context) {
        if (isNeedUI) {
            Intent intent = new Intent(context, RegisterActivity.class);
            // CLEAR_TOP reuses an existing RegisterActivity in the task rather than stacking a
            // second one above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("isMustCookie", isMustCookie);
            intent.putExtra("isNeedLoading", isNeedLoading);
            // Inside the epay app the page is opened for a result with request code 9999, which
            // pairs with the setResult call in deal.
            if (context instanceof Activity && AppUtils.isEpayApp(context)) {
                LogUtil.v("start RegisterActivity ForResult");
                ((Activity) context).startActivityForResult(intent, 9999);
            } else {
                // Outside an Activity the page needs a task of its own, as JumpUtil gives it.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                // Switching off the transition keeps the opening of the translucent page
                // invisible.
                if (context instanceof Activity) {
                    ((Activity) context).overridePendingTransition(0, 0);
                }
            }
        } else {
            RegisterDeviceRequest request = new RegisterDeviceRequest(context, getBus(), registerCallback);
            // Both salt and token are optional; the empty strings that optString gives for absent
            // keys skip these calls.
            if (!TextUtils.isEmpty(salt)) { // 带salt重新注册
                request.innerRegister(true, salt);
            }
            if (!TextUtils.isEmpty(epayToken)) { // 使用外部传入的token
                request.innerToken(epayToken);
            }
            request.execute();
            // The config sync is sent after the request with no callback, so its result is not
            // awaited.
            ConfigQuery.getInstance().sync(context, new JsonBuilder().addNoSession().build(), null);
        }
    }
}
