/*
 * Shows a dialog whose message, title and left and right button texts, along with all click
 * handling, come from a TwoBtnFragCallback. getInstance puts only the link-underline flag in the
 * arguments and stores the callback in a field, so the callback exists only on the instance the
 * factory built. onCreateView fills the views from the callback, onClick routes taps back to it,
 * and the callback is cleared after an auto-dismissing click or after onDismiss, so later taps and
 * link clicks do nothing.
 */
package com.netease.epay.sdk.base.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.netease.epay.sdk.base.simpleimpl.TwoBtnFragCallback;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.UiUtil;
import com.netease.epay.sdk.base0.R;

public class TwoButtonMessageFragment extends SdkFragment implements View.OnClickListener {

    public TwoBtnFragCallback callback;
    private boolean showLinkUnderLine;
    public static final String KEY_SHOWLINKUNDERLINE = "showLinkUnderLine";

    /**
     * Link underlining defaults to off.
     */
    public static TwoButtonMessageFragment getInstance(TwoBtnFragCallback callback) {
        return getInstance(false, callback);
    }

    public static TwoButtonMessageFragment getInstance(boolean showLinkUnderLine, TwoBtnFragCallback callback) {
        TwoButtonMessageFragment twoButtonMessageFragment = new TwoButtonMessageFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_SHOWLINKUNDERLINE, showLinkUnderLine);
        twoButtonMessageFragment.setArguments(bundle);
        twoButtonMessageFragment.callback = callback;
        return twoButtonMessageFragment;
    }

    /**
     * Subclasses override this to swap the layout; it is inflated without a parent, and the window
     * size is set later in onStart.
     */
    protected View getInflaterLayout(LayoutInflater inflater) {
        return inflater.inflate(R.layout.epaysdk_frag_titlemsg2btn, null);
    }

    @Override
    public void onClick(View v) {
        if (callback != null) {
            // Any clicked view other than the left button counts as the right button.
            if (v.getId() == R.id.btn_left) {
                callback.leftClick();
            } else {
                callback.rightClick();
            }
            // autoDismiss is checked after the click handler has run, so the handler still sees
            // the callback.
            if (callback.autoDismiss()) {
                dismissAllowingStateLoss();
                callback = null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Without arguments, showLinkUnderLine keeps its default of false.
        if (arguments != null) {
            showLinkUnderLine = arguments.getBoolean(KEY_SHOWLINKUNDERLINE, false);
        }
        View layout = getInflaterLayout(inflater);
        TextView tvMsg = layout.findViewById(R.id.tv_msg);
        View tvTitle = layout.findViewById(R.id.tv_title);
        // The title is hidden unless the callback later supplies a non-empty one.
        if (tvTitle != null) {
            tvTitle.setVisibility(View.GONE);
        }
        Button btnLeft = layout.findViewById(R.id.btn_left);
        Button btnRight = layout.findViewById(R.id.btn_right);
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
        if (callback != null) {
            setMessage(tvMsg);
            btnLeft.setText(callback.getLeft());
            // An empty right-button text gives a single-button dialog; the left button is always
            // shown.
            if (TextUtils.isEmpty(callback.getRight())) {
                btnRight.setVisibility(View.GONE);
            } else {
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setText(callback.getRight());
            }
            String title = callback.getTitle();
            if (!TextUtils.isEmpty(title)) {
                tvTitle.setVisibility(View.VISIBLE);
                ((TextView) tvTitle).setText(title);
            }
        }
        return layout;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callback != null) {
            callback.onDismiss();
            callback = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fixes the dialog width at 300dp with the height wrapping the content; it is skipped when
        // no dialog window exists, as when the fragment is embedded.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(UiUtil.dp2px(getContext(), 300), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Called only when callback is non-null. The phone autolink mask is set before setText so that
     * it applies to this text; it is set only when LogicUtil finds a phone number in the message.
     */
    protected void setMessage(TextView tvMsg) {
        String message = callback.getMsgWithCode();
        if (message != null) {
            if (LogicUtil.catchPhoneNum(message) != null) { //识别手机号
                tvMsg.setAutoLinkMask(Linkify.PHONE_NUMBERS);
                tvMsg.setMovementMethod(LinkMovementMethod.getInstance());
            }
            tvMsg.setText(message);
            UiUtil.optimizeTextViewLinkify(tvMsg, getResources().getColor(R.color.epaysdk_text_link), showLinkUnderLine, new UiUtil.OnTextLinkUrlClickListener() {
                @Override
                public boolean onClick(Context context, String url) {
                    // Link clicks go to the callback while it is still held; after it is cleared
                    // they return false.
                    if (callback != null) {
                        return callback.onTextLinkUrlClick(context, url);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Empty nested subclass that exposes TwoBtnFragCallback under this class's name.
     */
    public static abstract class ITwoBtnFragCallback extends TwoBtnFragCallback {
    }
}
