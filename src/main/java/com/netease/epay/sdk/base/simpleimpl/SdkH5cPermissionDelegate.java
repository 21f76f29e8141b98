/*
 * Holds a request code, a permission name and a warning text, all fixed at construction.
 * Subclasses still supply onSDKPermissionDenied, which SdkActivity calls with the request code and
 * permission when that permission is refused.
 */
package com.netease.epay.sdk.base.simpleimpl;

import com.netease.epay.sdk.base.ui.SdkActivity;

/**
 * A permission that a web page of the h5c container asked for: its request code, the permission
 * and the warning that the page gives when it is off.
 */
public abstract class SdkH5cPermissionDelegate implements SdkActivity.PermissionDelegate {
    private final int requestCode;
    private final String requestPermission;
    private final String permissionOpenWarming;

    /**
     * Protected, so only subclasses build one, and the three values stay the same for its life.
     */
    protected SdkH5cPermissionDelegate(int requestCode, String requestPermission, String permissionOpenWarming) {
        this.requestCode = requestCode;
        this.requestPermission = requestPermission;
        this.permissionOpenWarming = permissionOpenWarming;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getRequestPermission() {
        return requestPermission;
    }

    public String getPermissionOpenWarming() {
        return permissionOpenWarming;
    }
}
