/*
 * Keeps a button enabled only while every registered EditText holds text. The constructor disables
 * the button, each added field gets this watcher, and every change in any field rechecks all of
 * them.
 */
package com.netease.epay.sdk.base.util;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * A button that is enabled only while each of its fields holds something.
 */
public class EditBindButtonUtil implements TextWatcher {
    private final Button button;
    private final List<EditText> editTexts = new ArrayList<>();

    public EditBindButtonUtil(Button button) {
        this.button = button;
        button.setEnabled(false);
    }

    public void addEditText(EditText editText) {
        editTexts.add(editText);
        editText.addTextChangedListener(this);
        // Rechecks at once, so adding an empty field disables a button that the earlier fields had
        // enabled; the null argument is never read.
        afterTextChanged(null);
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean filled = true;
        for (EditText e : editTexts) {
            // &= keeps false once any field is empty. With no fields the loop never runs and the
            // button would be enabled.
            filled &= !TextUtils.isEmpty(e.getText());
        }
        button.setEnabled(filled);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
