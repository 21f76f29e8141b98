/*
 * Inflates the note layout as a single TextView and wraps it in a popup sized to its text;
 * showTipPopupWindow drops it below the anchor.
 */
package com.netease.epay.sdk.wallet;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The wallet's note in a bubble under the icon that asks for it; a touch outside closes it.
 */
public class WalletNoteWindow {
    private final PopupWindow window;

    public WalletNoteWindow(Context context, String note) {
        TextView text = (TextView) LayoutInflater.from(context).inflate(R.layout.epaysdk_view_wallet_note, null);
        text.setText(note);
        // The last argument makes the popup focusable, so it takes touches and the back key while
        // it is shown.
        window = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(true);
        // A background drawable, here fully transparent, lets the popup see outside touches and
        // close on them.
        window.setBackgroundDrawable(new ColorDrawable(0));
    }

    public void showTipPopupWindow(View anchor) {
        window.showAsDropDown(anchor);
    }
}
