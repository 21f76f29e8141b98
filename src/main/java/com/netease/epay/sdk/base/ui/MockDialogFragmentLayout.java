/*
 * Wraps a content view in a FrameLayout at full width and its own height, anchored to the bottom.
 * The rest of the frame stays empty above it.
 */
package com.netease.epay.sdk.base.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The view of a full-screen dialog fragment: its content sits at the bottom of the page like a
 * sheet.
 */
public class MockDialogFragmentLayout extends FrameLayout {

    public MockDialogFragmentLayout(Context context, View content) {
        super(context);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
