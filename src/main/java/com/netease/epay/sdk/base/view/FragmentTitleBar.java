package com.netease.epay.sdk.base.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.epay.sdk.base.util.UiUtil;
import com.netease.epay.sdk.base0.R;

/**
 * The title bar of a dialog page: a close button and the title (the layout's android:text).
 */
public class FragmentTitleBar extends LinearLayout {
    private final TextView tvClose;
    private final TextView tvTitle;

    public FragmentTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        tvClose = new TextView(context);
        tvClose.setText(R.string.epaysdk_close);
        tvClose.setTextColor(getResources().getColor(R.color.epaysdk_text_link));
        addView(tvClose);
        tvTitle = new TextView(context);
        tvTitle.setTextColor(getResources().getColor(R.color.epaysdk_text_primary));
        tvTitle.setPadding(UiUtil.dp2px(context, 12), 0, 0, 0);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        tvTitle.setText(a.getText(0));
        a.recycle();
        addView(tvTitle);
    }

    public void setCloseListener(OnClickListener listener) {
        tvClose.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }
}
