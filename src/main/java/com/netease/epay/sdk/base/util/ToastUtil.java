/*
 * Shows short toasts, doing nothing for a null context or a null or empty message.
 */
package com.netease.epay.sdk.base.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtil {

    public static void show(Context context, int resId) {
        if (context != null) {
            show(context, context.getString(resId));
        }
    }

    public static void show(Context context, String msg) {
        if (context != null && !TextUtils.isEmpty(msg)) {
            // The application context is used, so the toast does not hold on to the calling page.
            Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }
}
