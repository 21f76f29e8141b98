package com.netease.epay.sdk.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.ui.OnlyMessageFragment;
import com.netease.epay.sdk.base.util.LogicUtil;

/**
 * "收不到验证码？": a tap tells what to do, for the kind of phone that the code went to.
 */
public class SmsErrorTextView extends TextView {
    /** 5: the secure phone of the account. */
    private int noSmsType;

    public SmsErrorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("收不到验证码？");
        setOnClickListener(v -> {
            if (getContext() instanceof FragmentActivity) {
                LogicUtil.showFragmentInActivity(OnlyMessageFragment.getInstance(help()), (FragmentActivity) getContext());
            }
        });
    }

    public void setNoSmsType(int type) {
        noSmsType = type;
    }

    private String help() {
        String tip = "请确认手机信号良好、短信未被拦截，部分运营商短信会有延迟，1分钟后可重新获取。";
        return noSmsType == 5 ? tip + "如该手机号已停用，请联系客服修改安全手机。" : tip;
    }
}
