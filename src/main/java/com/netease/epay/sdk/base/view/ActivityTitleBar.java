/*
 * Builds the title bar of an SDK page entirely in code. Back, close, a title stretched over the
 * free width, subtitle and done are added left to right in the constructor. The page then shows or
 * dresses the hidden views through the setters. Back reaches the hosting SdkActivity through the
 * view's context, so it does nothing when the bar sits in any other context.
 */
package com.netease.epay.sdk.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base0.R;

/**
 * A page's title bar: back (the page's {@link SdkActivity#back}), the title (the layout's
 * android:text), and a close action, a subtitle and a done action, hidden until asked for.
 */
public class ActivityTitleBar extends LinearLayout {
    /**
     * Created once in the constructor; back needs no field, since its click listener is all it
     * has.
     */
    private final TextView title, close, subtitle, done;

    public ActivityTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView back = new TextView(context);
        back.setText(R.string.epaysdk_back);
        back.setOnClickListener(v -> {
            // The cast is guarded because the bar can be inflated in a context that is not an
            // SdkActivity, where back stays inert.
            if (getContext() instanceof SdkActivity) {
                ((SdkActivity) getContext()).back(v);
            }
        });
        title = new TextView(context);
        // Asking for the single attribute android.R.attr.text puts its value at index 0; recycle
        // frees the array and must follow the read.
        android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        title.setText(a.getText(0));
        a.recycle();
        title.setGravity(Gravity.CENTER);
        close = new TextView(context);
        close.setText(R.string.epaysdk_close);
        close.setVisibility(GONE);
        subtitle = new TextView(context);
        subtitle.setVisibility(GONE);
        done = new TextView(context);
        // The fixed id lets other code find the done view by id.
        done.setId(R.id.tv_titlebar_done);
        done.setVisibility(GONE);
        addView(back);
        addView(close);
        // Width 0 with weight 1 gives the title all the width left after the other views, which
        // keeps them at the edges.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(subtitle);
        addView(done);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /** The done view, shown, for the page to dress as its action. */
    public TextView getTvDone() {
        // Getting the view also makes it visible, so callers need no separate setDoneShow(true).
        done.setVisibility(VISIBLE);
        return done;
    }

    public void setSubtitleShow(boolean show) {
        subtitle.setVisibility(show ? VISIBLE : GONE);
    }

    /** The bar's shadow over the page. */
    public void setDividerShow(boolean show) {
        // The elevation is one dp in pixels, e.g. 3 px at density 3.0; 0 removes the shadow.
        setElevation(show ? getResources().getDisplayMetrics().density : 0);
    }

    public void setCloseShow(boolean show) {
        close.setVisibility(show ? VISIBLE : GONE);
    }

    public void setCloseListener(OnClickListener listener) {
        close.setOnClickListener(listener);
    }

    public void setDoneShow(boolean show) {
        done.setVisibility(show ? VISIBLE : GONE);
    }

    public void setDoneText(String text) {
        done.setText(text);
    }

    public void setDoneTextColor(Context context, int colorRes) {
        done.setTextColor(ContextCompat.getColor(context, colorRes));
    }

    public void setDoneTextSize(int unit, float size) {
        done.setTextSize(unit, size);
    }

    public void setDoneListener(OnClickListener listener) {
        done.setOnClickListener(listener);
    }
}
