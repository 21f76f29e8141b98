/*
 * Defaults for the two-button dialog: the subclass gives only the message and the right-button
 * action. The rest (no title, no code, cancel/confirm labels, auto dismiss) can be overridden.
 */
package com.netease.epay.sdk.base.simpleimpl;

import android.content.Context;
import android.text.TextUtils;

import com.netease.epay.sdk.base.ui.WebViewActivity;

/**
 * What a two-button message dialog shows and does: the message (with its code), the title and the
 * two buttons' words and actions. A web link in the message opens in the SDK's web page.
 */
public abstract class TwoBtnFragCallback {

    public abstract String getMsg();

    public abstract void rightClick();

    public String getCode() {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public String getLeft() {
        return "取消";
    }

    public String getRight() {
        return "确定";
    }

    public void leftClick() {
    }

    public boolean autoDismiss() {
        return true;
    }

    public void onDismiss() {
    }

    public String getMsgWithCode() {
        String msg = getMsg();
        // The code is appended in parentheses, e.g. msg "Failed" with code "E01" gives
        // "Failed(E01)". An empty code or a null message returns the message unchanged.
        return TextUtils.isEmpty(getCode()) || msg == null ? msg : msg + "(" + getCode() + ")";
    }

    public boolean onTextLinkUrlClick(Context context, String url) {
        // Only urls starting with http (so https too) open in WebViewActivity and count as
        // handled. Anything else returns false and is left to the caller.
        if (url != null && url.startsWith("http")) {
            WebViewActivity.launch(context, url);
            return true;
        }
        return false;
    }
}
