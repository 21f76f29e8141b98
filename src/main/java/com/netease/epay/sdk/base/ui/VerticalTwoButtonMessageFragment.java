/*
 * Same two-button dialog as its parent, but its buttons sit in a vertical layout; it needs its own
 * factories because the parent's factories build a parent instance.
 */
package com.netease.epay.sdk.base.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.netease.epay.sdk.base.simpleimpl.TwoBtnFragCallback;
import com.netease.epay.sdk.base0.R;

public class VerticalTwoButtonMessageFragment extends TwoButtonMessageFragment {

    public static VerticalTwoButtonMessageFragment getInstance(TwoBtnFragCallback callback) {
        return getInstance(false, callback);
    }

    @Override
    protected View getInflaterLayout(LayoutInflater inflater) {
        return inflater.inflate(R.layout.epaysdk_frag_titlemsg2btn_vertical, null);
    }

    /**
     * Mirrors the parent factory but builds this subclass; as there, the callback goes into a
     * field rather than the arguments.
     */
    public static VerticalTwoButtonMessageFragment getInstance(boolean showLinkUnderLine, TwoBtnFragCallback callback) {
        VerticalTwoButtonMessageFragment twoButtonMessageFragment = new VerticalTwoButtonMessageFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_SHOWLINKUNDERLINE, showLinkUnderLine);
        twoButtonMessageFragment.setArguments(bundle);
        twoButtonMessageFragment.callback = callback;
        return twoButtonMessageFragment;
    }
}
