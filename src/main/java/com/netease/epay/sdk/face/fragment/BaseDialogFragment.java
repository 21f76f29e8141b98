/*
 * Gives face-verification dialogs a shared look. onCreate sets a no-title style and makes the
 * dialog non-cancelable. onViewCreated paints the dialog background on the root view, then looks
 * up a light/dark theme helper by reflection and applies it to that view, so the dialog still
 * shows when the helper cannot be loaded.
 */
package com.netease.epay.sdk.face.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.netease.epay.sdk.face.R;

import java.lang.reflect.Method;

public class BaseDialogFragment extends DialogFragment {

    private void handleCustomLightDark(View container) {
        try {
            // Any failure to find or call the helper is caught and only printed, and the view
            // keeps the background set in onViewCreated.
            Class<?> clazz = Class.forName("com.netease.epay.sdk.base.theme.LightDarkSupport");
            Method method = clazz.getMethod("setLightOrDarkMode", Context.class, View.class);
            if (method != null) {
                method.invoke(clazz, getContext(), container);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.epaysdk_epaystface_dialog);
        // Back presses and outside taps do not close the dialog, so it closes only from code such
        // as a button handler.
        setCancelable(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackground(getResources().getDrawable(R.drawable.epaysdk_epaystface_bg_dialog));
        view.setContentDescription("epaysdk_alert_bg|GradientDrawable");
        handleCustomLightDark(view);
    }
}
