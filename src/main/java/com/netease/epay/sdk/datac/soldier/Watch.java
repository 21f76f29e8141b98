/*
 * An immutable error report built through the nested Builder. The setters chain, and build copies
 * the three fields into a new Watch. Because the constructor is package-private, outside code can
 * only get reports from build.
 */
package com.netease.epay.sdk.datac.soldier;

/**
 * An error report about the SDK itself.
 */
public class Watch {
    public final String action;
    public final String errorCode;
    public final String errorDes;

    Watch(Builder b) {
        action = b.action;
        errorCode = b.errorCode;
        errorDes = b.errorDes;
    }

    /**
     * Fields left unset stay null in the built report; since build copies the values, later
     * builder changes do not alter an already built Watch.
     */
    public static class Builder {
        String action;
        String errorCode;
        String errorDes;

        public Builder action(String action) {
            this.action = action;
            return this;
        }

        public Builder errorCode(String errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder errorDes(String errorDes) {
            this.errorDes = errorDes;
            return this;
        }

        public Watch build() {
            return new Watch(this);
        }
    }
}
