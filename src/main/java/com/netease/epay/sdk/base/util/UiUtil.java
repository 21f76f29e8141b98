/*
 * View and text helpers: orientation checks, highlighted text, a larger touch area, dp to px
 * conversion, sizing a ListView to its rows, and turning links into coloured spans whose clicks go
 * to a listener. Each helper works on the views passed in right away, except expandTouchArea,
 * which posts to the parent and acts only after the parent has laid the child out.
 */
package com.netease.epay.sdk.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.TouchDelegate;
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

    public static boolean isLandScape(Resources resources) {
        return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Whether the page's orientation is fixed (an SDK page that locks it asks for one). */
    public static boolean shouldLockScreenOrientation(Activity activity) {
        // Any requested orientation other than SCREEN_ORIENTATION_UNSPECIFIED counts, sensor-based
        // ones included.
        return activity != null && activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /** The text with the first highlight in it drawn in color, and in style too when given. */
    public static CharSequence generateContent(String text, String highlight, int color, CharacterStyle style) {
        SpannableString content = new SpannableString(text);
        // A null or empty highlight, or one not found in the text, leaves it plain; "Pay 10.00
        // now" with highlight "10.00" colours characters 4 to 9.
        int start = TextUtils.isEmpty(highlight) ? -1 : text.indexOf(highlight);
        if (start >= 0) {
            content.setSpan(new ForegroundColorSpan(color), start, start + highlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (style != null) {
                content.setSpan(style, start, start + highlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return content;
    }

    /** Grows the view's touch area by px on each side (its parent hands the touches on). */
    public static void expandTouchArea(final View view, final int px) {
        // The view must already have a parent that is itself a View, or the cast fails.
        final View parent = (View) view.getParent();
        // Posting waits until after layout, so getHitRect gives the real bounds.
        parent.post(() -> {
            Rect area = new Rect();
            view.getHitRect(area);
            // A negative inset grows the rectangle: a 40x40 area at (10,10) with px 8 becomes
            // 56x56 at (2,2).
            area.inset(-px, -px);
            // A parent holds one TouchDelegate, so expanding a second child of the same parent
            // replaces the first.
            parent.setTouchDelegate(new TouchDelegate(area, view));
        });
    }

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 rounds to the nearest px: 10 dp at density 2.75 gives 27.5 + 0.5, so 28 px.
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
            // Each row is built anew, with no recycled view.
            View item = adapter.getView(i, null, listView);
            ViewGroup.LayoutParams row = item.getLayoutParams();
            // a row of a fixed height keeps it, as the list lays it out
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), row != null && row.height > 0
                    ? View.MeasureSpec.makeMeasureSpec(row.height, View.MeasureSpec.EXACTLY) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: 3 rows of 50 px with 1 px dividers give 152 px. The
        // list's own padding is not added.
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
        // Works on a copy of the current text, so spans already in it are kept alongside the new
        // links.
        Spannable text = new SpannableString(tv.getText());
        // The view's own mask plus web links; the mask is cleared below, so setText does not add
        // fresh URLSpans over the custom ones.
        Linkify.addLinks(text, tv.getAutoLinkMask() | Linkify.WEB_URLS);
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        // With no link found, the view keeps its text, mask and movement method.
        if (spans.length == 0) {
            return;
        }
        for (final URLSpan span : spans) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            // Each URLSpan is swapped for a ClickableSpan over the same range, which keeps the
            // URLSpan for its URL and its default click.
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String url = span.getURL();
                    boolean handled = listener != null && listener.onClick(widget.getContext(), url);
                    // An http or https link the listener does not handle does nothing; mailto:,
                    // tel: and other schemes fall back to URLSpan's click, which sends an
                    // ACTION_VIEW intent.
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
        // Without LinkMovementMethod the clickable spans would get no taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
