/*
 * A DialogFragment base. onCreate sets no title and not cancelable, and onCreateDialog routes the
 * back key's release to onDialogBackPressed. onStart sizes the window, full for
 * IFullScreenDialogFragment, otherwise 300 dp wide. It also offers keyboard helpers.
 */
package com.netease.epay.sdk.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.UiUtil;

/**
 * Base of the SDK's dialogs: no title, not cancelled by a touch outside.
 */
public class SdkFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // Not cancelable also means the back key never closes it by itself; onDialogBackPressed
        // decides.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Only ACTION_UP reaches onDialogBackPressed, so one press calls it once; returning true
        // consumes the event.
        dialog.setOnKeyListener((d, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP && onDialogBackPressed());
        return dialog;
    }

    /** A dialog marked {@link IFullScreenDialogFragment} fills the window, without a frame; the others are wide enough for their text. */
    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            boolean full = this instanceof IFullScreenDialogFragment;
            // Sizing happens in onStart because the dialog's window exists only by then. Other
            // dialogs are 300 dp wide and as tall as their content.
            getDialog().getWindow().setLayout(full ? ViewGroup.LayoutParams.MATCH_PARENT : UiUtil.dp2px(getContext(), 300),
                    full ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
            if (full) {
                // A transparent window background drops the default dialog frame, so only the
                // content view shows.
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
        }
    }

    /** The back key on the dialog; true when handled. The dialog is not cancelled by it otherwise. */
    public boolean onDialogBackPressed() {
        return false;
    }

    public void forceShowKeyboard(EditText editText) {
        if (editText != null) {
            editText.requestFocus();
            LogicUtil.showSoftInput(editText);
        }
    }

    public void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The view's window token picks the window whose keyboard is hidden; a view not
            // attached has none.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
