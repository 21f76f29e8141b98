/*
 * Fragment, shown as a full-screen mock dialog, that runs a FingerPrintHelper check for
 * verification and sends the resulting cipher, RSA-encoded with the public key together with the
 * bus session id, to "security_validate.htm". show stores the key and uuid as arguments,
 * onCreateView reads them and starts the sensor, and the helper's callbacks lead to quit, which
 * stops the sensor and reports to the "finger" controller. The use-password button, sensor
 * lockout, a failed start and server failures with codes other than "FC0000" fall back to password
 * verification, while the close button reports "FC0000" directly.
 */
package com.netease.epay.sdk.finger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.model.CustomerDataBus;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.IParamsCallback;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.ui.IFullScreenDialogFragment;
import com.netease.epay.sdk.base.ui.MockDialogFragmentLayout;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.ui.SdkFragment;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.RSA;
import com.netease.epay.sdk.base.util.ToastUtil;
import com.netease.epay.sdk.base.util.UIDispatcher;
import com.netease.epay.sdk.base.util.fingerprint.FingerPrintHelper;
import com.netease.epay.sdk.base.view.FragmentTitleBar;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.wallet.R;

import org.json.JSONObject;

public class FingerprintVerifyFragment extends SdkFragment implements FingerPrintHelper.SimpleAuthenticationCallback, IFullScreenDialogFragment {
    /**
     * Sent when the user taps the right-hand text; since it is neither "000000" nor "FC0000", quit
     * routes it to password verification.
     */
    private static String USER_CHANGE_VERIFY = "-1000";
    /**
     * Created in onCreateView and set to null at the end of quit, so onDestroyView does not stop a
     * sensor that quit already stopped.
     */
    private FingerPrintHelper helper;
    /**
     * Filled from the "key" argument, which show takes from BaseData.getPK() at the time it is
     * called.
     */
    private String publicKey;
    private String uuid;

    /**
     * Server failures show retdesc as a toast and pass retcode to quit, so that code picks the
     * branch; success is reported as "000000".
     */
    private NetCallback<Object> listener = new NetCallback<Object>() {

        @Override
        public boolean parseFailureBySelf(NewBaseResponse baseResponse) {
            ToastUtil.show(getActivity(), baseResponse.retdesc);
            quit(baseResponse.retcode, baseResponse.retdesc);
            return true;
        }

        @Override
        public void success(FragmentActivity fa, Object data) {
            quit("000000", null);
        }
    };

    /**
     * The sensor is stopped first. With no "finger" controller the method returns before clearing
     * helper. Otherwise "000000" is reported and the activity finished; "FC0000" is reported as
     * is; any other code, e.g. "-107", starts password verification.
     */
    private void quit(String code, String msg) {
        if (helper != null) {
            helper.stopAuthenticate();
        }
        FingerController controller = (FingerController) ControllerRouter.getController("finger");
        if (controller == null) {
            return;
        }
        if ("000000".equals(code)) {
            controller.deal(new FingerEvent("000000", null));
            getActivity().finish();
        } else if (!"FC0000".equals(code)) {
            // Uses arguments 1, 3 and the uuid, matching the password fallback in
            // FingerprintActivity.
            JSONObject builder = ControllerJsonBuilder.getVerifyPwdJson(1, 3, uuid);

            ControllerRouter.route("verifyPwd", getActivity(), builder, new ControllerCallback() {
                @Override
                public void dealResult(ControllerResult result) {
                    if (result.isSuccess) {
                        // A successful password check is reported as "000000", so the controller
                        // sees the same code as a fingerprint success.
                        controller.deal(new FingerEvent("000000", null));
                    } else {
                        controller.deal(new FingerEvent(result.code, result.msg));
                    }
                }
            });
            // The activity is finished right after the route call returns, without waiting for the
            // password result.
            getActivity().finish();
        } else {
            // For "FC0000" the code and message are forwarded unchanged and the activity is not
            // finished here.
            controller.deal(new FingerEvent(code, msg));
        }

        helper = null;
    }

    @Override
    public void onAuthenticationFail(boolean fatal, FingerPrintHelper.ErrorInfo info) {
        // A fatal failure shows a toast and calls quit 200 ms later on the UI thread with "-107",
        // which leads to password verification.
        if (fatal) {
            ToastUtil.show(getActivity(), "\u6307\u7eb9\u9a8c\u8bc1\u6b21\u6570\u8fc7\u591a\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");

            UIDispatcher.runOnUiThread(this, new Runnable() {
                @Override
                public void run() {
                    quit("-107", "\u6307\u7eb9\u76f8\u5173\u64cd\u4f5c\u5931\u8d25");
                }
            }, 200);
        } else {
            // A non-fatal failure only updates the hint text; the sensor keeps listening for
            // another attempt.
            TextView tvInfo = getView().findViewById(R.id.tvFinger);
            tvInfo.setText("\u518d\u8bd5\u4e00\u6b21");
        }
    }

    @Override
    public void onAuthenticationSucceeded(final String cipher) {
        // The parameters are built in the callback; validContent is the RSA encoding of the cipher
        // followed by the session id, e.g. cipher "abc" and session "s1" give "abcs1" before
        // encoding.
        HttpClient.startRequest("security_validate.htm", new IParamsCallback() {

            @Override
            public JSONObject getJsonObject() {
                CustomerDataBus bus = ControllerRouter.getBusByCtrlKey("finger");
                JSONObject builder = new JsonBuilder().bus(bus).build();
                JSONObject jsonObject = new JSONObject();
                LogicUtil.jsonPut(jsonObject, "validContent", RSA.encode(publicKey, cipher + bus.sessionId));
                LogicUtil.jsonPut(builder, "fingerprintValidItem", jsonObject);
                LogicUtil.jsonPut(builder, "encryptType", "RSA2");
                LogicUtil.jsonPut(builder, "uuid", uuid);
                return builder;
            }
        }, false, getActivity(), listener);
    }

    /**
     * The public key and uuid travel as fragment arguments; setArguments must run before the
     * fragment is attached, so show is the way to display it.
     */
    public void show(SdkActivity sdkActivity, String uuid) {
        Bundle args = new Bundle();
        args.putString("key", BaseData.getPK());
        args.putString("uuid", uuid);
        setArguments(args);
        LogicUtil.showFragmentInActivity(this, sdkActivity);
    }

    @Override
    public MockDialogFragmentLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the view is wrapped in MockDialogFragmentLayout before it is
        // returned.
        View contentView = inflater.inflate(R.layout.epaysdk_frag_finger_verify, null);

        Bundle args = getArguments();
        // Without arguments, publicKey and uuid stay null.
        if (args != null) {
            publicKey = args.getString("key");
            uuid = args.getString("uuid");
        }

        View usePwd = contentView.findViewById(R.id.tvRightText);
        usePwd.setVisibility(View.VISIBLE);
        usePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quit(USER_CHANGE_VERIFY, null);
            }
        });

        FragmentTitleBar ftb = contentView.findViewById(R.id.ftb);
        ftb.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quit("FC0000", "\u7528\u6237\u624b\u52a8\u9000\u51fa\u8be5\u4e1a\u52a1");
            }
        });

        // The application context is given to the helper rather than the hosting activity.
        helper = new FingerPrintHelper(getActivity().getApplicationContext());
        helper.setCallback(this);
        helper.setPurpose(FingerPrintHelper.PURPOSE_VERIFY);

        // If authentication cannot start, quit runs at once with "-107", falling back to password
        // verification, yet the layout is still returned.
        if (!helper.authenticate()) {
            quit("-107", "\u6307\u7eb9\u76f8\u5173\u64cd\u4f5c\u5931\u8d25");
        }

        return new MockDialogFragmentLayout(getActivity(), contentView);
    }

    /** The sensor started in onCreateView stops with the view, however the host closes. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (helper != null) {
            helper.stopAuthenticate();
        }
    }
}
