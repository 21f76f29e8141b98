/*
 * A fragment that takes the SMS code for a phone, sends it to the server to check, and on success
 * closes itself and has ConfirmIDActivity activate the real name. A resend link asks the server
 * for a new code.
 */
package com.netease.epay.sdk.acid.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.ui.SdkFragment;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.ToastUtil;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.psw.R;

import org.json.JSONObject;

/**
 * Takes the code sent to the phone; once the server accepts it, the identity page activates the
 * real name.
 */
public class ConfirmIdSmsFragment extends SdkFragment {

    /**
     * The values go into the fragment's arguments Bundle, which Android restores when it recreates
     * the fragment, so onCreateView always reads them from there.
     */
    public static ConfirmIdSmsFragment newInstance(String phone, boolean hadProtect, String btnString) {
        ConfirmIdSmsFragment f = new ConfirmIdSmsFragment();
        Bundle b = new Bundle();
        b.putString("phone", phone);
        b.putBoolean("hadProtect", hadProtect);
        b.putString("btnString", btnString);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.epaysdk_frag_confirm_id_sms, container, false);
        // The phone is captured once here and used by both the confirm and the resend requests.
        final String phone = getArguments().getString("phone");
        ((TextView) view.findViewById(R.id.tv_sms_tips)).setText(getString(
                getArguments().getBoolean("hadProtect") ? R.string.epaysdk_sms_sent_protect : R.string.epaysdk_sms_sent, phone));
        final EditText etCode = view.findViewById(R.id.et_sms_code);
        Button btn = view.findViewById(R.id.btn_sms_confirm);
        // An empty or missing btnString keeps the button text from the layout.
        if (!TextUtils.isEmpty(getArguments().getString("btnString"))) {
            btn.setText(getArguments().getString("btnString"));
        }
        btn.setOnClickListener(v -> {
            // The code is trimmed; an empty one only shows a prompt and sends nothing.
            String code = etCode.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                ToastUtil.show(getActivity(), getString(R.string.epaysdk_sms_input_code));
                return;
            }
            JSONObject json = new JsonBuilder().build();
            LogicUtil.jsonPut(json, "phoneNo", phone);
            LogicUtil.jsonPut(json, "authCode", code);
            HttpClient.startRequest("validate_phone_auth_code.htm", json, false, getActivity(), new NetCallback<Object>() {
                @Override
                public void success(FragmentActivity act, Object o) {
                    // The fragment closes before the activity is told; a host that is not
                    // ConfirmIDActivity just sees it close.
                    dismissAllowingStateLoss();
                    if (act instanceof ConfirmIDActivity) {
                        ((ConfirmIDActivity) act).realNameId();
                    }
                }
            });
        });
        // Resend sends the same phone again and shows a toast on success; the code already typed
        // is left as it is.
        view.findViewById(R.id.tv_sms_resend).setOnClickListener(v -> {
            JSONObject json = new JsonBuilder().build();
            LogicUtil.jsonPut(json, "phoneNo", phone);
            HttpClient.startRequest("send_phone_auth_code.htm", json, false, getActivity(), new NetCallback<Object>() {
                @Override
                public void success(FragmentActivity act, Object o) {
                    ToastUtil.show(act, act.getString(R.string.epaysdk_sms_resent));
                }
            });
        });
        return view;
    }
}
