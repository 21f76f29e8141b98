/*
 * Defines the SDK's own result codes as an enum whose constants carry a code and a message.
 */
package com.netease.epay.sdk.base.error;

/**
 * Codes that the SDK gives itself.
 */
public class ErrorConstant {

    /**
     * BaseEvent reads code and msg from these constants; FC0000 is not 000000, so such an event
     * never counts as a success.
     */
    public enum CUSTOM_CODE {
        USER_ABORT("FC0000", "用户手动退出该业务");

        public final String code;
        public final String msg;

        CUSTOM_CODE(String code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }
}
