/*
 * Sends errors and named events both to the error log and to DataPointCaches, under the kinds
 * exception and sentry.
 */
package com.netease.epay.sdk.base.util;

import com.netease.epay.sdk.datac.DataPointCaches;

/**
 * Error reports: kept with the tracking points and written to the log; nothing is sent.
 */
public class ExceptionUtil {

    public static void handleException(Throwable e, String code) {
        LogUtil.e("ExceptionUtil", code, e);
        // String.valueOf turns a null throwable into the text null.
        DataPointCaches.add("exception", code, String.valueOf(e));
    }

    public static void uploadSentry(String code) {
        // Stores the code with a null message.
        uploadSentry(code, null);
    }

    public static void uploadSentry(String code, String msg) {
        LogUtil.e("sentry " + code + ": " + msg);
        DataPointCaches.add("sentry", code, msg);
    }
}
