/*
 * Clears the field when a touch ends over the right compound drawable; other touches keep the
 * normal EditText behaviour.
 */
package com.netease.epay.sdk.base.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * A text field whose right drawable, when shown, clears it on a tap.
 */
public class CleanUpEditText extends EditText {

    public CleanUpEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 of the left, top, right, bottom array is the right drawable; it is null when
        // none is set, and then taps pass through.
        Drawable clear = getCompoundDrawables()[2];
        if (clear != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - clear.getIntrinsicWidth()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
