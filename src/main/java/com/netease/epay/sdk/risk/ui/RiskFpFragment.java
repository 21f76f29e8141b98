/*
 * Runs a fingerprint check as a risk-control verification step in a dialog, and falls back to a
 * short-password fragment when the fingerprint path can't go on. onCreateView starts
 * FingerPrintHelper with this fragment as its callback. On success, the fingerprint result is
 * RSA-encrypted and sent through onVerifyRisk. Recoverable failures shake a retry hint.
 * Unrecoverable failures, the cancel button or a failed start hand over to RiskShortPwdFragment.
 * initTimeStamp, set when authentication starts, lets the failure handler hold back error tips
 * that arrive right after starting.
 */
package com.netease.epay.sdk.risk.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.RSA;
import com.netease.epay.sdk.base.util.UIDispatcher;
import com.netease.epay.sdk.base.util.UiUtil;
import com.netease.epay.sdk.base.util.fingerprint.FingerPrintHelper;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.risk.R;

import org.json.JSONObject;

/**
 * description:风控指纹验证
 **/
public class RiskFpFragment extends RiskFragment implements View.OnClickListener, FingerPrintHelper.SimpleAuthenticationCallback {

    private View btnCancel;

    /**
     * Stays 0 until authenticate() succeeds in onCreateView, so any failure tip before that passes
     * the cooldown check.
     */
    private long initTimeStamp = 0L;
    private static final int ERROR_TIP_COLD_TIME_MS = 100;

    protected FingerPrintHelper fingerPrintHelper;

    public static RiskFpFragment newInstance() {
        return new RiskFpFragment();
    }

    protected void cancelFingerPrint() {
        if (fingerPrintHelper != null) {
            fingerPrintHelper.stopAuthenticate();
        }
    }

    /**
     * Any risk error first switches to short-password entry with the degrade flag false, then
     * returns the parent's answer.
     */
    public boolean interceptRiskError() {
        useShortPwdVerfiy(false);
        return super.interceptRiskError();
    }

    @Override
    public void onAuthenticationFail(boolean isUnrecover, FingerPrintHelper.ErrorInfo errInfo) {
        // The degrade flag is true only when errInfo.code matches the value for the running API
        // level: 10 on API 27 and up, 5 on API 23–26, and never below 23.
        if (isUnrecover) {
            if (Build.VERSION.SDK_INT >= 27) {
                useShortPwdVerfiy(errInfo.code == 10);
            } else if (Build.VERSION.SDK_INT >= 23) {
                useShortPwdVerfiy(errInfo.code == 5);
            } else {
                useShortPwdVerfiy(false);
            }
        } else {
            // Shows the tip only if the view and activity still exist. With the 100 ms cooldown, a
            // failure 80 ms after start shows nothing, while one at 150 ms shows the retry tip.
            UIDispatcher.runOnUiThread(this, new Runnable() {
                @Override
                public void run() {
                    if (System.currentTimeMillis() - initTimeStamp > ERROR_TIP_COLD_TIME_MS) {
                        View view = getView();
                        if (view != null && getActivity() != null) {
                            TextView tvFinger = view.findViewById(R.id.tvFinger);
                            if (tvFinger != null) {
                                tvFinger.setText("再试一次");
                                tvFinger.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.epaysdk_shake));
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onAuthenticationSucceeded(String fingerPrint) {
        JSONObject data = new JSONObject();
        JSONObject challengeInfo = new JSONObject();
        // The plaintext is the fingerprint string followed directly by the top bus's sessionId,
        // encrypted with the key from BaseData.getPK().
        String encodeData = RSA.encode(BaseData.getPK(), fingerPrint + ControllerRouter.getTopBus().sessionId);
        // When handleInputCompleted returns true, the request is not built and onVerifyRisk is not
        // called.
        if (handleInputCompleted(encodeData)) {
            return;
        }
        LogicUtil.jsonPut(challengeInfo, "payFingerPrint", encodeData);
        LogicUtil.jsonPut(data, "challengeInfo", challengeInfo);
        LogicUtil.jsonPut(data, "encryptType", "RSA2");
        onVerifyRisk(data);
    }

    @Override
    public void onClick(View v) {
        // The cancel button always switches to short-password entry with the degrade flag true.
        useShortPwdVerfiy(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.epaysdk_view_fingerprint, null);
        btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        fingerPrintHelper = new FingerPrintHelper(getActivity().getApplicationContext());
        fingerPrintHelper.setPurpose(FingerPrintHelper.PURPOSE_VERIFY);
        fingerPrintHelper.setCallback(this);
        // If authentication can't start, this returns a null view and switches to short-password
        // entry without the degrade flag.
        boolean ret = fingerPrintHelper.authenticate();
        if (ret) {
            initTimeStamp = System.currentTimeMillis();
            return view;
        } else {
            useShortPwdVerfiy(false);
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops the sensor so no callback reaches the fragment after it is destroyed.
        cancelFingerPrint();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        // Fixes the dialog width at 238 dp and lets the height wrap its content; this is skipped
        // when there is no dialog or window.
        getDialog().getWindow().setLayout(UiUtil.dp2px(getContext(), 238), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    protected void useShortPwdVerfiy(boolean isDegrade) {
        // Shows the replacement fragment first, then stops the fingerprint listening.
        LogicUtil.showFragmentInActivity(RiskShortPwdFragment.newInstance(isDegrade), getActivity());
        fingerPrintHelper.stopAuthenticate();
    }
}
