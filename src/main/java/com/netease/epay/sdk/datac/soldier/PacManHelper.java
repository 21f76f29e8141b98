/*
 * Takes a Watch error report, stores its action, code and description in DataPointCaches under the
 * kind "watch", and logs them at error level.
 */
package com.netease.epay.sdk.datac.soldier;

import com.netease.epay.sdk.base.util.LogUtil;
import com.netease.epay.sdk.datac.DataPointCaches;

/**
 * Takes error reports: kept in memory and logged, not sent.
 */
public class PacManHelper {

    public static void eat(Watch watch) {
        DataPointCaches.add("watch", watch.action, watch.errorCode, watch.errorDes);
        LogUtil.e("watch " + watch.action + " " + watch.errorCode + ": " + watch.errorDes);
    }
}
