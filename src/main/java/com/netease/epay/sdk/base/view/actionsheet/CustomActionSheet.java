/*
 * Wraps a title-less Dialog, which show fills with a view and pins to the bottom edge at full
 * width.
 */
package com.netease.epay.sdk.base.view.actionsheet;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A sheet that rises from the bottom of the page with the given content.
 */
public class CustomActionSheet {
    private final Dialog dialog;

    public CustomActionSheet(Activity activity) {
        dialog = new Dialog(activity);
        // Window features must be requested before content is set, so this is done at
        // construction.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void show(View content) {
        // A view can have only one parent; detaching it first lets the same view be shown again.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        // The layout is set after setContentView and before show: full width, and the content's
        // own height.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShow() {
        return dialog.isShowing();
    }
}
