/*
 * Declares the hook a web turbo implements to set up offline packages, given a Context.
 */
package com.netease.epay.sdk.h5c;

import android.content.Context;

/**
 * Speeds up the SDK's web pages with offline packages.
 */
public abstract class AbsWebTurbo {
    public abstract void initOfflinePkg(Context context);
}
