/*
 * Sends the short password as soon as the grid is full, with no button: the listener builds
 * {challengeInfo:{shortPayPwd}} and hands it to onVerifyRisk. On a refusal the grid is cleared,
 * and then the base handling shows the server's message.
 */
package com.netease.epay.sdk.risk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.epay.sdk.base.ui.IFullScreenDialogFragment;
import com.netease.epay.sdk.base.ui.MockDialogFragmentLayout;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.view.gridpwd.GridPasswordView;
import com.netease.epay.sdk.risk.R;

import org.json.JSONObject;

/**
 * The risk check by the six-digit short password; isDegrade tells that the fingerprint gave way to
 * it. A refused password clears the field for another try.
 */
public class RiskShortPwdFragment extends RiskFragment implements IFullScreenDialogFragment {
    private GridPasswordView etPwd;

    public static RiskShortPwdFragment newInstance(boolean isDegrade) {
        RiskShortPwdFragment fragment = new RiskShortPwdFragment();
        Bundle args = new Bundle();
        args.putBoolean("isDegrade", isDegrade);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.epaysdk_frag_risk_short_pwd, null);
        setupTitleBarAction(view.findViewById(R.id.ftb));
        // The arguments are set only by newInstance, so the page must be created through it; the
        // degrade notice shows only when isDegrade is true.
        view.findViewById(R.id.tvRiskDegrade).setVisibility(getArguments().getBoolean("isDegrade") ? View.VISIBLE : View.GONE);
        etPwd = view.findViewById(R.id.et_risk_short_pwd);
        etPwd.setOnPasswordChangedListener((maxlen, pwd) -> {
            // Nothing is sent until maxlen is true; partial input only changes the grid.
            if (maxlen) {
                JSONObject challengeInfo = new JSONObject();
                LogicUtil.jsonPut(challengeInfo, "shortPayPwd", pwd);
                JSONObject data = new JSONObject();
                LogicUtil.jsonPut(data, "challengeInfo", challengeInfo);
                onVerifyRisk(data);
            }
        });
        return new MockDialogFragmentLayout(getActivity(), view);
    }

    @Override
    public boolean interceptRiskError() {
        // The field is cleared so the next full entry is sent again; returning the base's false
        // still lets the server's message show.
        etPwd.clearPassword();
        return super.interceptRiskError();
    }
}
