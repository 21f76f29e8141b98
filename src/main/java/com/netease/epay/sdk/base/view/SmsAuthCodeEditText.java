/*
 * A numeric field capped at six characters. Each edit passes the text and its length to the
 * listener, and reaching six characters also reports the code as complete.
 */
package com.netease.epay.sdk.base.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import com.netease.epay.sdk.base.simpleimpl.SimpleTextWatcher;

/**
 * The six-digit SMS code field: it tells its listener each change and when the code is complete.
 */
public class SmsAuthCodeEditText extends EditText {
    public static final int CODE_LENGTH = 6;
    private OnTextInputListener listener;

    public interface OnTextInputListener {
        void onTextInputChanged(String txt, int length);

        void onTextInputCompleted(String txt);
    }

    /**
     * A no-op adapter, so callers override only the callback they need.
     */
    public static class OnSimpleTextInputListener implements OnTextInputListener {
        @Override
        public void onTextInputChanged(String txt, int length) {
        }

        @Override
        public void onTextInputCompleted(String txt) {
        }
    }

    public SmsAuthCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // The length filter blocks a seventh character, so completion fires on reaching exactly
        // six.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Edits made before a listener is set are not reported later.
                if (listener == null) {
                    return;
                }
                listener.onTextInputChanged(s.toString(), s.length());
                // Fires whenever the length becomes six again, e.g. after a deletion and a retype,
                // or after a six-character setText.
                if (s.length() == CODE_LENGTH) {
                    listener.onTextInputCompleted(s.toString());
                }
            }
        });
    }

    public void setOnTextInputListener(OnTextInputListener listener) {
        this.listener = listener;
    }
}
