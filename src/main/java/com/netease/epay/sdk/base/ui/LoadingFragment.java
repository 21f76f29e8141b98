/*
 * A dialog with a spinner and a text. updateStyleProgress shows the spinner with the text, and
 * updateToastStyle hides it so the text reads like a toast. Both work only once the view exists.
 */
package com.netease.epay.sdk.base.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.epay.sdk.base0.R;

/**
 * The loading dialog: a spinner with a text, or a text alone when it reports an outcome.
 */
public class LoadingFragment extends SdkFragment {
    private View progress;
    private TextView tvText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.epaysdk_frag_loading, container, false);
        progress = view.findViewById(R.id.pb_loading);
        tvText = view.findViewById(R.id.tv_loading);
        return view;
    }

    public void updateStyleProgress(String text) {
        // tvText and progress are set together in onCreateView, so checking tvText covers both.
        // Before the view exists the call is silently dropped.
        if (tvText != null) {
            progress.setVisibility(View.VISIBLE);
            tvText.setText(text);
        }
    }

    public void updateToastStyle(String text) {
        if (tvText != null) {
            progress.setVisibility(View.GONE);
            tvText.setText(text);
        }
    }

    public CharSequence getText() {
        // Null before the view exists.
        return tvText != null ? tvText.getText() : null;
    }
}
