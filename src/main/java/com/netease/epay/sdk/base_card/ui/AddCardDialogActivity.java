/*
 * Passes a dialog to a new activity through a static field: startActivity stores it and launches
 * the page, and onCreateSdkActivity takes it and clears the field before showing it.
 */
package com.netease.epay.sdk.base_card.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.netease.epay.sdk.base.ui.SdkActivity;

/**
 * A see-through page over the add-card page that shows one of its dialogs (which keeps callbacks
 * into that page, so it is handed over in memory); it closes with the dialog.
 */
public class AddCardDialogActivity extends SdkActivity {
    private static DialogFragment pending;

    public static void startActivity(Activity from, DialogFragment dialog) {
        pending = dialog;
        from.startActivity(new Intent(from, AddCardDialogActivity.class));
    }

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        DialogFragment dialog = pending;
        // Clearing the field first means each dialog is shown once; a recreated page finds null
        // and closes.
        pending = null;
        if (dialog == null) {
            finish();
            return;
        }
        dialog.show(getSupportFragmentManager(), "addCardDialog");
    }
}
