/*
 * Callback of GridPasswordView, called after every edit with the whole current text.
 */
package com.netease.epay.sdk.base.view.gridpwd;

/**
 * Told of each change of a {@link GridPasswordView}; maxlen is true once all six digits are in.
 */
public interface EpaySdkPasswordChangedListener {
    void onPwdChanged(boolean maxlen, String pwd);
}
