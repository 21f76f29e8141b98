/*
 * Two-button retry dialog with an optional title and three tinted tip texts. getInstance stores
 * the title in the arguments but puts the callback in a static field, so the callback must be set
 * before the view is built for its button labels to appear. A click on either button dismisses the
 * dialog, forwards the click to the callback and then clears it.
 */
package com.netease.epay.sdk.face.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.netease.epay.sdk.face.R;

import java.lang.reflect.Method;

/**
 * description : 重试弹窗
 */
public class RetryFragment extends BaseDialogFragment implements View.OnClickListener {

    private static final String BUNDLE_KEY_TITLE = "title";
    /**
     * The field is static and shared by every instance, so each getInstance call replaces the
     * callback of any earlier dialog. It is not kept in the arguments, so a recreated fragment
     * finds it null and falls back to the default labels.
     */
    private static ITitleTwoBtnFragCallback callback;

    public interface ITitleTwoBtnFragCallback {
        void leftClick();

        void rightClick();

        String getLeft();

        String getRight();
    }

    public static RetryFragment getInstance(String title, ITitleTwoBtnFragCallback callback) {
        RetryFragment dialogFragment = new RetryFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_TITLE, title);
        RetryFragment.callback = callback;
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the callback runs, and dismissal is allowed even after
        // state has been saved.
        dismissAllowingStateLoss();
        if (v.getId() == R.id.btn_twobtnmsg_dialog_left) {
            if (callback != null) {
                callback.leftClick();
            }
        } else {
            if (callback != null) {
                callback.rightClick();
            }
        }
        // The callback is cleared after one click, so it fires at most once and later views get
        // the default labels.
        callback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.epaysdk_epaystface_frag_retry, null);
        String title = "";
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getString may return null; TextUtils.isEmpty treats null like empty, so the layout's
            // own title text stays.
            title = getArguments().getString(BUNDLE_KEY_TITLE);
        }

        if (!TextUtils.isEmpty(title)) {
            ((TextView) view.findViewById(R.id.tvTitle)).setText(title);
        }

        Button leftButton = view.findViewById(R.id.btn_twobtnmsg_dialog_left);
        Button rightButton = view.findViewById(R.id.btn_twobtnmsg_dialog_right);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        TextView tvLightTip = view.findViewById(R.id.tvLightTip);
        TextView tvDirectionTip = view.findViewById(R.id.tvDirectionTip);
        TextView tvSlowTip = view.findViewById(R.id.tvSlowTip);
        // Tints the three tip views with the primary color through the reflected helper; on any
        // failure the error is printed and the tips keep their layout colors.
        try {
            int color = getResources().getColor(R.color.epaysdk_high_primary);
            Class<?> clazz = Class.forName("com.netease.epay.sdk.base.theme.LightDarkSupport");
            Method method = clazz.getMethod("handleSuffixTint", View.class, int.class);
            if (method != null) {
                method.invoke(clazz, tvLightTip, color);
                method.invoke(clazz, tvDirectionTip, color);
                method.invoke(clazz, tvSlowTip, color);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Button labels come from the callback when one is set, otherwise from the cancel and
        // confirm string resources.
        if (callback != null) {
            leftButton.setText(callback.getLeft());
            rightButton.setText(callback.getRight());
        } else {
            leftButton.setText(R.string.epaysdk_cancel);
            rightButton.setText(R.string.epaysdk_confirm);
        }
        return view;
    }

}
