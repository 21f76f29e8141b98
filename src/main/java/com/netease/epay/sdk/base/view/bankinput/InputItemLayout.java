/*
 * Builds a form row in code: a label taken from android:text, then an EditText that takes the
 * remaining width. Callers fill it with setContent and choose whether it can be edited.
 */
package com.netease.epay.sdk.base.view.bankinput;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One labelled field of a bank-card form (the label is the layout's android:text).
 */
public class InputItemLayout extends LinearLayout {
    private final EditText content;

    public InputItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView label = new TextView(context);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        label.setText(a.getText(0));
        a.recycle();
        content = new EditText(context);
        addView(label);
        addView(content, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setContent(String text) {
        content.setText(text);
    }

    /** In modify mode the content can be typed over. */
    public void setModifyMode(boolean modify) {
        // Both flags are needed: without focusable-in-touch-mode a tap would not focus the field
        // and the keyboard would not open.
        content.setFocusable(modify);
        content.setFocusableInTouchMode(modify);
    }

    public void disEnabledEditText() {
        // Unlike setModifyMode(false), this disables the field itself, and nothing here enables it
        // again.
        content.setEnabled(false);
    }
}
