/*
 * Base for clickable spans whose colour and underline are fixed when the span is built; subclasses
 * supply only onClick.
 */
package com.netease.epay.sdk.base.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A clickable span in the given colour, underlined or not.
 */
public abstract class EpayClickableSpan extends ClickableSpan {
    private final boolean underline;
    private final int color;

    public EpayClickableSpan(boolean underline, int color) {
        this.underline = underline;
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Replaces the paint's default link colour and underline each time the text is drawn.
        ds.setColor(color);
        ds.setUnderlineText(underline);
    }
}
