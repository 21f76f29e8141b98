package com.netease.epay.sdk.base.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class UiUtil {

    public interface OnTextLinkUrlClickListener {
        /** True when the click is handled; otherwise a non-web link opens as the system would. */
        boolean onClick(Context context, String url);
    }

    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A list inside a scrolling page is as high as all its rows. */
    public static void updateHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    public static View findById(View view, int id) {
        return view.findViewById(id);
    }

    /**
     * Makes the web links of the text (and the links its auto-link mask asks for) clickable in the
     * given colour, and hands each click to the listener.
     */
    public static void optimizeTextViewLinkify(TextView tv, final int color, final boolean underline, final OnTextLinkUrlClickListener listener) {
        Spannable text = new SpannableString(tv.getText());
        Linkify.addLinks(text, tv.getAutoLinkMask() | Linkify.WEB_URLS);
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        if (spans.length == 0) {
            return;
        }
        for (final URLSpan span : spans) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String url = span.getURL();
                    boolean handled = listener != null && listener.onClick(widget.getContext(), url);
                    if (!handled && !url.startsWith("http")) {
                        span.onClick(widget);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(color);
                    ds.setUnderlineText(underline);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tv.setAutoLinkMask(0);
        tv.setText(text);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
