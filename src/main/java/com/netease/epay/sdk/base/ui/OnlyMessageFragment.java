package com.netease.epay.sdk.base.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.epay.sdk.base0.R;

/**
 * A message with one button; the button closes it and tells the callback the code and message.
 */
public class OnlyMessageFragment extends SdkFragment {
    private IOnlyMessageCallback callback;

    public interface IOnlyMessageCallback {
        void callback(String code, String desc);
    }

    public static OnlyMessageFragment getInstance(String msg) {
        return getInstance(null, msg, null);
    }

    public static OnlyMessageFragment getInstance(String code, String msg, IOnlyMessageCallback callback) {
        OnlyMessageFragment f = new OnlyMessageFragment();
        Bundle b = new Bundle();
        b.putString("code", code);
        b.putString("msg", msg);
        f.setArguments(b);
        f.callback = callback;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.epaysdk_frag_onlymsg, container, false);
        ((TextView) view.findViewById(R.id.tv_msg)).setText(getArguments().getString("msg"));
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            dismissAllowingStateLoss();
            if (callback != null) {
                callback.callback(getArguments().getString("code"), getArguments().getString("msg"));
            }
        });
        return view;
    }
}
