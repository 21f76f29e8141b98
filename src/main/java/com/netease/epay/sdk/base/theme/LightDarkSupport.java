package com.netease.epay.sdk.base.theme;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Light and dark look of the SDK's views (the dialogs find it by name): in night mode a view
 * whose content description marks a GradientDrawable background gets a dark one, with light text.
 */
public class LightDarkSupport {

    /** Tints the drawables after the text (the tip icons) in the given colour. */
    public static void handleSuffixTint(View view, int color) {
        if (view instanceof TextView) {
            for (Drawable d : ((TextView) view).getCompoundDrawablesRelative()) {
                if (d != null) {
                    d.mutate().setTint(color);
                }
            }
        }
    }

    public static void setLightOrDarkMode(Context context, View view) {
        boolean night = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        CharSequence marker = view.getContentDescription();
        if (night && marker != null && marker.toString().endsWith("|GradientDrawable") && view.getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) view.getBackground().mutate()).setColor(Color.rgb(0x2B, 0x2B, 0x2B));
            lightTexts(view);
        }
    }

    private static void lightTexts(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lightTexts(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && !(view instanceof Button)) {
            ((TextView) view).setTextColor(Color.rgb(0xEE, 0xEE, 0xEE));
        }
    }
}
