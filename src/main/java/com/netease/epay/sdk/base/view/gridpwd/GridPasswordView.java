/*
 * A numeric password EditText capped at six digits. After every edit it tells the listener the
 * text and whether all six digits are in. Pages clear it with clearPassword and raise the keyboard
 * with showKeyBoard, also after a rotation.
 */
package com.netease.epay.sdk.base.view.gridpwd;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The six-digit password field: digits only, shown as dots, each change reported to the listener.
 */
public class GridPasswordView extends EditText {
    public static final int MAX_LENGTH = 6;
    private EpaySdkPasswordChangedListener listener;

    public GridPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The number-password variation hides the digits and keeps the keyboard numeric.
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // A seventh digit is refused, so maxlen is true exactly at six.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    // Edits made before a listener is set are not reported; four digits, for
                    // example, give (false, "1234").
                    listener.onPwdChanged(s.length() == MAX_LENGTH, s.toString());
                }
            }
        });
    }

    public void setOnPasswordChangedListener(EpaySdkPasswordChangedListener listener) {
        this.listener = listener;
    }

    public void clearPassword() {
        // Clearing is an edit too: the listener hears (false, "").
        setText("");
    }

    public void showKeyBoard() {
        // The view must hold focus for showSoftInput to act on it.
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** The keyboard is shown again after a rotation, as the input keeps its focus. */
    public void screenOrientationChange() {
        showKeyBoard();
    }
}
