/*
 * Reads an input that may carry display spaces and returns its value with them stripped.
 */
package com.netease.epay.sdk.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An input whose text may be shown in groups with spaces; the value is the text without them.
 */
public class ContentWithSpaceEditText extends EditText {

    public ContentWithSpaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getTextWithoutSpace() {
        // Only the plain space character is removed, e.g. "6222 0200 1234" gives "622202001234".
        return getText().toString().replace(" ", "");
    }
}
