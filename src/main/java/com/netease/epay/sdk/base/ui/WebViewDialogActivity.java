/*
 * Starts WebViewDialogActivity with the url under the "url" extra; the class adds nothing else to
 * WebViewActivity.
 */
package com.netease.epay.sdk.base.ui;

import android.content.Context;
import android.content.Intent;

/**
 * A web page shown over the page that opens it (a dialog theme in the manifest).
 */
public class WebViewDialogActivity extends WebViewActivity {

    public static void startActivity(Context context, String url) {
        context.startActivity(new Intent(context, WebViewDialogActivity.class).putExtra("url", url));
    }
}
