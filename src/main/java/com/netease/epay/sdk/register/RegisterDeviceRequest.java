/*
 * Builds a register_device.htm request for a CustomerDataBus and reports the outcome to a
 * RegisterResponseCallback. The constructor fixes the context, bus, callback and isMustCookie.
 * needLoading, innerRegister and innerToken adjust the request and must be called before execute.
 * execute either answers at once from an existing session, or fills in a missing device id and
 * sends the request. On success it stores the returned session on the bus and the public key in
 * BaseData, then calls registerSucc.
 */
package com.netease.epay.sdk.register;

import android.content.Context;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.model.CustomerDataBus;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.util.DigestUtil;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.model.JsonBuilder;

import org.json.JSONObject;

/**
 * Registers the device with the payment server ({@code register_device.htm}), which gives the
 * bus its session and the server's public key. A bus that already has a session keeps it unless a
 * new one is a must (isMustCookie) or a re-registration is asked.
 */
public class RegisterDeviceRequest {
    private final Context context;
    private final CustomerDataBus bus;
    private final RegisterResponseCallback callback;
    private final boolean isMustCookie;
    private boolean needLoading;
    private boolean reRegister;
    private String salt;
    private String epayToken;

    public interface RegisterResponseCallback {
        void registerFail(NewBaseResponse response);

        void registerSucc();
    }

    /**
     * The shape the success data is read into; only these two values are used.
     */
    static class RegisterResult {
        String sessionId;
        String publicKey;
    }

    public RegisterDeviceRequest(Context context, CustomerDataBus bus, RegisterResponseCallback callback) {
        this(context, bus, callback, false);
    }

    public RegisterDeviceRequest(Context context, CustomerDataBus bus, RegisterResponseCallback callback, boolean isMustCookie) {
        this.context = context;
        // A null bus falls back to the shared BaseData bus, so the session is written there.
        this.bus = bus != null ? bus : BaseData.getBus();
        this.callback = callback;
        this.isMustCookie = isMustCookie;
    }

    public RegisterDeviceRequest needLoading(boolean needLoading) {
        this.needLoading = needLoading;
        return this;
    }

    /**
     * A true reRegister forces a request even when a session exists; salt is sent as given.
     */
    public void innerRegister(boolean reRegister, String salt) {
        this.reRegister = reRegister;
        this.salt = salt;
    }

    /**
     * A non-null token also forces a request.
     */
    public void innerToken(String epayToken) {
        this.epayToken = epayToken;
    }

    public void execute() {
        // With a session and nothing forcing a new one, the callback succeeds without any network
        // call. For example, a set sessionId with isMustCookie false, reRegister false and
        // epayToken null calls registerSucc at once; changing any one of those three sends the
        // request.
        if (bus.sessionId != null && !isMustCookie && !reRegister && epayToken == null) {
            callback.registerSucc();
            return;
        }
        if (bus.deviceId == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The device id is the MD5 of ANDROID_ID followed by the package name; if ANDROID_ID
            // is null, concatenation puts the text "null" first. The id is kept on the bus, so
            // later runs reuse it.
            bus.deviceId = DigestUtil.md5(androidId + context.getPackageName());
        }
        // The body is built with addNoSession, since the session comes from this request's reply.
        JSONObject body = new JsonBuilder().bus(bus).addNoSession().build();
        LogicUtil.jsonPut(body, "reRegister", reRegister);
        LogicUtil.jsonPut(body, "salt", salt);
        LogicUtil.jsonPut(body, "epayToken", epayToken);
        // A context that is not an activity gives null for the request.
        FragmentActivity act = context instanceof FragmentActivity ? (FragmentActivity) context : null;
        // startRequest receives the inverse of needLoading.
        HttpClient.startRequest("register_device.htm", body, !needLoading, act, new NetCallback<RegisterResult>() {
            @Override
            public void success(FragmentActivity activity, RegisterResult result) {
                // The session and key are stored before the callback, so code run in registerSucc
                // already sees them.
                bus.sessionId = result.sessionId;
                BaseData.setPK(result.publicKey);
                callback.registerSucc();
            }

            @Override
            public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
                callback.registerFail(response);
            }
        });
    }
}
