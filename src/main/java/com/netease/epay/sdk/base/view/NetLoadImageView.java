/*
 * Shows a default image at once and replaces it with a bitmap fetched from a URL on a background
 * thread. defaultRes returns the view, so it can be chained before setImageUrl.
 */
package com.netease.epay.sdk.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * An image from the network (a bank's icon); the default image shows until it comes, and stays
 * when it does not.
 */
public class NetLoadImageView extends ImageView {

    public NetLoadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetLoadImageView defaultRes(int resId) {
        setImageResource(resId);
        return this;
    }

    public void setImageUrl(final String url) {
        // A null or empty URL leaves the current image and starts no thread.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The download runs off the main thread, where Android forbids network calls.
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    // post hands the bitmap back to the UI thread, the only thread allowed to
                    // touch the view.
                    post(() -> setImageBitmap(bitmap));
                }
            } catch (Exception e) {
                // the default image stays
            }
        }).start();
    }
}
