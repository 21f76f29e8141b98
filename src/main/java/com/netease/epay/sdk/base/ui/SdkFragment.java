package com.netease.epay.sdk.base.ui;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the SDK's dialogs: no title, not cancelled by a touch outside.
 */
public class SdkFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);
    }
}
