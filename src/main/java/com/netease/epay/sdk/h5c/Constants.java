/*
 * Holds the intent extra keys and the finish reason shared by h5c container pages; the bridge's
 * close() passes NORMAL.
 */
package com.netease.epay.sdk.h5c;

/**
 * Keys and values shared by the h5c container's pages.
 */
public class Constants {

    public static class Extra {
        public static final String KEY_FIRST_OPEN = "h5c_first_open";
        public static final String KEY_PAGE_HAS_RESULT = "h5c_page_has_result";
    }

    public enum ActivityFinishReason {
        NORMAL
    }
}
