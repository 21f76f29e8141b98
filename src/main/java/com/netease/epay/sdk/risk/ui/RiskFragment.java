package com.netease.epay.sdk.risk.ui;

import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.error.ErrorConstant;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.ui.SdkFragment;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.view.FragmentTitleBar;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.risk.R;
import com.netease.epay.sdk.risk.RiskController;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * A page of the risk check. Its answer goes to the server ({@link #onVerifyRisk}) unless a page
 * takes it itself ({@link #handleInputCompleted}); once it passes, the risk controller ends with
 * "000000" and what passed ({@link #onVerifySuccess}).
 */
public class RiskFragment extends SdkFragment {

    protected String getSubmitResultUrl() {
        return "security_validate.htm";
    }

    /** Whether the page takes the finished input itself; these pages send it to the server. */
    protected boolean handleInputCompleted(String encoded) {
        return false;
    }

    /** A refused answer: true when the page has dealt with it; otherwise the server's message shows. */
    public boolean interceptRiskError() {
        return false;
    }

    void onVerifyRisk(JSONObject data) {
        RiskController controller = (RiskController) ControllerRouter.getController("risk");
        JSONObject json = new JsonBuilder().build();
        try {
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                json.put(key, data.get(key));
            }
        } catch (Exception e) {
            return;
        }
        LogicUtil.jsonPut(json, "uuid", controller != null ? controller.getUuid() : null);
        HttpClient.startRequest(getSubmitResultUrl(), json, false, getActivity(), new NetCallback<Object>() {
            @Override
            public void success(FragmentActivity activity, Object o) {
                onVerifySuccess(data);
            }

            @Override
            public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
                if (!interceptRiskError()) {
                    super.onUnhandledFail(activity, response);
                }
            }
        });
    }

    void onVerifySuccess(JSONObject result) {
        BaseEvent event = new BaseEvent("000000", null, getActivity());
        event.obj = result;
        deal(event);
    }

    /** Names the account whose check this is, on the page's tvRiskAccount. */
    void setupRiskOtherAccount(View view) {
        RiskController controller = (RiskController) ControllerRouter.getController("risk");
        TextView tv = view.findViewById(R.id.tvRiskAccount);
        if (tv != null && controller != null) {
            tv.setText(controller.getRiskAccountId());
        }
    }

    void setupTitleBarAction(FragmentTitleBar ftb) {
        ftb.setCloseListener(v -> deal(new BaseEvent(ErrorConstant.CUSTOM_CODE.USER_ABORT, getActivity())));
    }

    void forceShowKeyboard(EditText editText) {
        editText.requestFocus();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private static void deal(BaseEvent event) {
        RiskController controller = (RiskController) ControllerRouter.getController("risk");
        if (controller != null) {
            controller.deal(event);
        } else if (event.activity != null) {
            event.activity.finish();
        }
    }
}
