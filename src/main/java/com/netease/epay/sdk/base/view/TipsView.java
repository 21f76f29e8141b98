/*
 * A "?" text that opens a system AlertDialog with the title and content given by setContent.
 */
package com.netease.epay.sdk.base.view;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A "?" that shows its tip in a dialog when tapped.
 */
public class TipsView extends TextView {
    private String title;
    private String content;

    public TipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("?");
        // A new dialog is built on each tap from the current fields; the "知道了" button only closes
        // it.
        setOnClickListener(v -> new AlertDialog.Builder(getContext())
                .setTitle(title).setMessage(content).setPositiveButton("知道了", null).show());
    }

    public void setContent(String title, String content) {
        this.title = title;
        this.content = content;
    }
}
