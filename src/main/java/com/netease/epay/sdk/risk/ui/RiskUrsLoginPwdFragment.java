/*
 * A full-screen risk-verification step that asks the user to re-enter their account login
 * password. Creating the view inflates the layout, wires the title bar, submit button and
 * forgot-password link, and forces the keyboard onto the password field. On submit, the risk
 * controller's account id and the typed password are routed to "verifyUrs". Only a successful
 * result is turned into a challenge JSON with challengeType "ursToken" and the returned loginId
 * and loginToken, which is handed to onVerifySuccess.
 */
package com.netease.epay.sdk.risk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.netease.epay.sdk.base.qconfig.SwitchAccountConfig;
import com.netease.epay.sdk.base.ui.IFullScreenDialogFragment;
import com.netease.epay.sdk.base.ui.MockDialogFragmentLayout;
import com.netease.epay.sdk.base.ui.WebViewActivity;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.view.FragmentTitleBar;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerJsonBuilder;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.risk.R;
import com.netease.epay.sdk.risk.RiskController;

import org.json.JSONObject;

public class RiskUrsLoginPwdFragment extends RiskFragment implements IFullScreenDialogFragment {
    /**
     * Assigned in setupView and read by the submit listener each time the button is tapped.
     */
    private EditText etLongPwd;

    /**
     * Only a null configured URL falls back to the fixed address; any non-null value, including an
     * empty one, is used as is.
     */
    private String getUrsRetrievePwdUrl() {
        SwitchAccountConfig switchAccountConfig = SwitchAccountConfig.query();
        String mailUrl;
        if (switchAccountConfig.getMailUrl() == null) {
            mailUrl = "https://reg.163.com/getpasswd/RetakePassword.jsp";
        } else {
            mailUrl = switchAccountConfig.getMailUrl();
        }
        return mailUrl;
    }

    public static RiskUrsLoginPwdFragment newInstance() {
        return new RiskUrsLoginPwdFragment();
    }

    @Override
    protected String getSubmitResultUrl() {
        return "security_validate.htm";
    }

    @Override
    public MockDialogFragmentLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.epaysdk_frag_risk_urs_pwd, container, false);
        setupRiskOtherAccount(view);
        setupView(view);
        // The inflated view is wrapped because this override returns a MockDialogFragmentLayout,
        // not a plain View.
        return new MockDialogFragmentLayout(getActivity(), view);
    }

    private void riskVerify(String longPwd) {
        // The cast assumes the controller registered under "risk" is a RiskController.
        RiskController riskController = (RiskController) ControllerRouter.getController("risk");
        String riskAccountId = riskController.getRiskAccountId();

        JSONObject json = ControllerJsonBuilder.getUrsVerifyPwdJson(riskAccountId, longPwd);

        ControllerRouter.route("verifyUrs", getActivity(), json, new ControllerCallback() {
            @Override
            public void dealResult(ControllerResult controllerResult) {
                // A failed result is dropped here, so onVerifySuccess runs only on success.
                if (controllerResult.isSuccess) {
                    JSONObject json = new JSONObject();
                    LogicUtil.jsonPut(json, "challengeType", "ursToken");
                    // opt yields null when the result lacks the key.
                    LogicUtil.jsonPut(json, "loginId", controllerResult.otherParams.opt("loginId"));
                    LogicUtil.jsonPut(json, "loginToken", controllerResult.otherParams.opt("loginToken"));
                    onVerifySuccess(json);
                }
            }
        });
    }

    private void setupView(View view) {
        FragmentTitleBar ftb = view.findViewById(R.id.ftb);
        setupTitleBarAction(ftb);
        etLongPwd = view.findViewById(R.id.et_token);
        Button btn_next = view.findViewById(R.id.btn_riskverify_token_c);
        // The field text is read at tap time, so an empty field is sent as an empty string.
        btn_next.setOnClickListener(v -> riskVerify(etLongPwd.getText().toString()));
        View tvForgetPwd = view.findViewById(R.id.tvForgetPwd);
        tvForgetPwd.setOnClickListener(v -> WebViewActivity.launch(getContext(), getUrsRetrievePwdUrl()));
        forceShowKeyboard(etLongPwd);
    }

}
