/*
 * Shared constants the voice module uses to name itself, tag its logs and fill respCode.
 */
package com.netease.ntunisdk.modules.ngvoice;

/**
 * Constants of the voice module: its name and version, the log tag and the respCode values of its
 * replies.
 */
public class NgvoiceConst {
    public static final String NAME = "ngvoice";
    public static final String VERSION = "1.0.0";
    public static final String VOICE_TAG = "UniSDK ngvoice";
    /** The call was taken; the job's own outcome is in errorCode and result. */
    public static final int RES_CODE_SUCCESS = 0;
    /** The call failed with an exception (the same code as the other modules' unknown error). */
    public static final int RES_CODE_UNKNOWN = 10000;
}
