package com.netease.epay.sdk.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base0.R;

/**
 * A page's title bar: back (the page's {@link SdkActivity#back}), the title (the view's tag), a
 * subtitle and a done action, over a divider.
 */
public class ActivityTitleBar extends LinearLayout {
    private final TextView title, subtitle, done;
    private final View divider;

    public ActivityTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = new TextView(context);
        back.setText("返回");
        back.setPadding(24, 24, 24, 24);
        back.setOnClickListener(v -> {
            if (getContext() instanceof SdkActivity) {
                ((SdkActivity) getContext()).back(v);
            }
        });
        title = new TextView(context);
        title.setText(getTag() != null ? getTag().toString() : null);
        title.setGravity(Gravity.CENTER);
        subtitle = new TextView(context);
        done = new TextView(context);
        done.setText("完成");
        done.setId(R.id.tv_titlebar_done);
        bar.addView(back);
        bar.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(subtitle);
        bar.addView(done);
        addView(bar);
        divider = new View(context);
        divider.setBackgroundColor(0xFFDDDDDD);
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public TextView getTvDone() {
        return done;
    }

    public void setDoneListener(OnClickListener listener) {
        done.setOnClickListener(listener);
    }

    public void setSubtitleShow(boolean show) {
        subtitle.setVisibility(show ? VISIBLE : GONE);
    }

    public void setDoneShow(boolean show) {
        done.setVisibility(show ? VISIBLE : GONE);
    }

    public void setDividerShow(boolean show) {
        divider.setVisibility(show ? VISIBLE : GONE);
    }
}
