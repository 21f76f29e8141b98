/*
 * start sends type 2 to the server and every other type to FingerprintActivity, and both paths end
 * in deal. deal reports the code to the callback, or calls exitSDK when there is none.
 * parseFingerStatus is a static check that uses no instance state.
 */
package com.netease.epay.sdk.finger;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.model.JsonBuilder;

import org.json.JSONObject;

/**
 * Route "finger": type 2 closes fingerprint pay at close_fingerprint_pay.htm; the other types
 * (1 open it, 4 pay by fingerprint, 5 to 7 open it from other pages) go to FingerprintActivity,
 * with fingerStatus 1 when the device can use a fingerprint (canSet) and 0 when not.
 */
public class FingerController extends BaseController {
    private final int type;
    private final boolean canSet;
    private final String uuid;

    public FingerController(JSONObject params, ControllerCallback callback) {
        super(params, callback);
        // optInt gives 0 and optBoolean false for missing keys, so a missing type takes the
        // FingerprintActivity path with fingerStatus 0.
        type = params.optInt("type");
        canSet = params.optBoolean("canSet");
        uuid = params.optString("uuid", null);
    }

    /**
     * Whether the pay settings offer fingerprint pay: when it is on (it can be paused), or when the
     * server lets it be set and the device has a sensor with an enrolled finger.
     */
    public static boolean parseFingerStatus(Context context, boolean isOpen, boolean canSet) {
        if (isOpen) {
            return true;
        }
        // FingerprintManager exists only from API 23, so older devices return false before the
        // service is touched.
        if (!canSet || Build.VERSION.SDK_INT < 23) {
            return false;
        }
        FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        // A sensor and at least one enrolled finger are both needed, and a missing service also
        // gives false. Example: isOpen false, canSet true and a sensor with no enrolled finger
        // gives false.
        return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
    }

    @Override
    public void start(Context context) {
        super.start(context);
        if (type != 2) {
            FingerprintActivity.gotoFingerprintActivity(context, canSet ? 1 : 0, type, uuid);
            return;
        }
        // The request takes a FragmentActivity, so any other kind of Context is passed as null.
        FragmentActivity act = context instanceof FragmentActivity ? (FragmentActivity) context : null;
        // The request body is built from this controller's bus.
        HttpClient.startRequest("close_fingerprint_pay.htm", new JsonBuilder().bus(getBus()).build(), false, act, new NetCallback<Object>() {
            @Override
            public void success(FragmentActivity activity, Object data) {
                deal(new FingerEvent("000000", null));
            }

            @Override
            public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
                // The failure goes straight to deal with the server's retcode and retdesc.
                deal(new FingerEvent(response.retcode, response.retdesc));
            }
        });
    }

    @Override
    public void deal(BaseEvent event) {
        super.deal(event);
        if (callback == null) {
            exitSDK(event);
        } else {
            exitByCallBack(new ControllerResult(event.code, event.msg));
        }
    }
}
