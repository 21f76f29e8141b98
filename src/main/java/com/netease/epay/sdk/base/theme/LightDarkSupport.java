package com.netease.epay.sdk.base.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

/**
 * Colours of the SDK's pages by name. The SDK ships one (light) theme: a page keeps its colours,
 * and a colour named by key that the app defines overrides the SDK's default.
 */
public class LightDarkSupport {

    /** Only the light theme ships, so the views keep the colours they have. */
    public static void setLightOrDarkMode(Context context, View view) {
    }

    /** The app's colour named key, else the colour resource defaultColorRes. */
    public static int getColor(Context context, String key, int defaultColorRes) {
        int id = context.getResources().getIdentifier(key, "color", context.getPackageName());
        return context.getResources().getColor(id != 0 ? id : defaultColorRes, context.getTheme());
    }

    /** Tints the drawables around the text. */
    public static void handleSuffixTint(TextView textView, int color) {
        for (Drawable d : textView.getCompoundDrawables()) {
            if (d != null) {
                d.mutate().setTint(color);
            }
        }
    }
}
