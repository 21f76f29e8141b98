/*
 * Handles the upload of disk-stored tracking points by only logging that there are none.
 */
package com.netease.epay.sdk.base.datacoll;

import com.netease.epay.sdk.base.util.LogUtil;

/**
 * Tracking points saved on disk by an earlier run; this SDK keeps none on disk.
 */
public class DataCollect {

    public static void uploadDiskDps() {
        LogUtil.v("no tracking points on disk");
    }
}
