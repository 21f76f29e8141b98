/*
 * getInstance stores the type in the arguments and shows the fragment in the given activity.
 * onCreateView starts FingerPrintHelper with the open purpose and this fragment as its callback. A
 * recognised finger yields a cipher, which onAuthenticationSucceeded sends to
 * open_fingerprint_pay.htm with the top bus. Every ending (close button, sensor failure, server
 * reply) goes through quit. quit stops the helper, closes the host activity and reports a
 * FingerEvent to the finger controller.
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
import com.netease.epay.sdk.base.error.ErrorConstant;
import com.netease.epay.sdk.base.model.CustomerDataBus;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.ui.IFullScreenDialogFragment;
import com.netease.epay.sdk.base.ui.MockDialogFragmentLayout;
import com.netease.epay.sdk.base.ui.SdkFragment;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.RSA;
import com.netease.epay.sdk.base.util.fingerprint.FingerPrintHelper;
import com.netease.epay.sdk.base.view.FragmentTitleBar;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.wallet.R;

import org.json.JSONObject;

/**
 * Opens fingerprint pay: a recognised finger makes this device's new fingerprint key, which
 * open_fingerprint_pay.htm stores for the account (RSA-encrypted with the session id). The end
 * closes the host page and goes to the finger controller.
 */
public class FingerprintAuthenticationFragment extends SdkFragment implements FingerPrintHelper.SimpleAuthenticationCallback, IFullScreenDialogFragment {
    private FingerPrintHelper helper;

    public static FingerprintAuthenticationFragment getInstance(FragmentActivity activity, int type) {
        FingerprintAuthenticationFragment fragment = new FingerprintAuthenticationFragment();
        Bundle args = new Bundle();
        // The type becomes the scene field of the open request.
        args.putInt(FingerprintActivity.KEY_TYPE, type);
        fragment.setArguments(args);
        // The fragment is shown before it is returned to the caller.
        LogicUtil.showFragmentInActivity(fragment, activity);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; MockDialogFragmentLayout wraps it, and that wrapper is the
        // returned view.
        View view = inflater.inflate(R.layout.epaysdk_frag_finger_verify, null);
        ((FragmentTitleBar) view.findViewById(R.id.ftb)).setCloseListener(v -> quit(ErrorConstant.CUSTOM_CODE.USER_ABORT.code, ErrorConstant.CUSTOM_CODE.USER_ABORT.msg));
        helper = new FingerPrintHelper(getActivity().getApplicationContext());
        helper.setPurpose(FingerPrintHelper.PURPOSE_OPEN);
        helper.setCallback(this);
        // When authenticate returns false the flow ends at once with -107 and the unavailable
        // message, so quit closes the activity while the view is still being built.
        if (!helper.authenticate()) {
            quit("-107", getString(R.string.epaysdk_finger_unavailable));
        }
        return new MockDialogFragmentLayout(getActivity(), view);
    }

    @Override
    public void onAuthenticationFail(boolean fatal, FingerPrintHelper.ErrorInfo info) {
        // A fatal error ends the flow with -107 and the helper's message, while a non-fatal one
        // only changes the hint text so the user can try again.
        if (fatal) {
            quit("-107", info.msg);
        } else if (getView() != null) {
            ((TextView) getView().findViewById(R.id.tvFinger)).setText(R.string.epaysdk_finger_retry);
        }
    }

    @Override
    public void onAuthenticationSucceeded(String cipher) {
        // The top bus supplies both the request's bus and the session id appended to the cipher.
        CustomerDataBus bus = ControllerRouter.getTopBus();
        JSONObject json = new JsonBuilder().bus(bus).build();
        // The session id is appended to the cipher as one string, and that whole string is
        // RSA-encoded with BaseData.getPK(); encryptType names the scheme.
        LogicUtil.jsonPut(json, "fingerprintKey", RSA.encode(BaseData.getPK(), cipher + bus.sessionId));
        LogicUtil.jsonPut(json, "encryptType", "RSA2");
        LogicUtil.jsonPut(json, "scene", getArguments().getInt(FingerprintActivity.KEY_TYPE));
        HttpClient.startRequest("open_fingerprint_pay.htm", json, false, getActivity(), new NetCallback<Object>() {
            @Override
            public void success(FragmentActivity activity, Object data) {
                quit("000000", null);
            }

            @Override
            public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
                super.onUnhandledFail(activity, response);
                quit(response.retcode, response.retdesc);
            }
        });
    }

    /**
     * Nulling helper makes a later quit skip stopAuthenticate, but finishing the activity and
     * reporting to the controller still run on each call.
     */
    private void quit(String code, String msg) {
        if (helper != null) {
            helper.stopAuthenticate();
            helper = null;
        }
        // getActivity is null once the fragment has detached, for example when a reply arrives
        // after the page is gone.
        if (getActivity() != null) {
            getActivity().finish();
        }
        FingerController controller = (FingerController) ControllerRouter.getController("finger");
        // Without a registered finger controller the result is dropped after the page closes.
        if (controller != null) {
            controller.deal(new FingerEvent(code, msg));
        }
    }
}
