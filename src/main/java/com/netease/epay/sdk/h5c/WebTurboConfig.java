/*
 * Immutable set of four switches for the web turbo, filled through a fluent Builder. Every builder
 * flag starts false, so build() with no enable calls yields a config with everything off. The
 * constructor copies the builder's flags, so changing the builder afterwards does not alter a
 * config already built.
 */
package com.netease.epay.sdk.h5c;

/**
 * What the web turbo may do.
 */
public class WebTurboConfig {
    public final boolean webViewPrepare;
    public final boolean webResourcePreload;
    public final boolean dnsPrefetch;
    public final boolean offlinePkg;

    /**
     * Package-private, so callers outside the package get a config only through Builder.build().
     */
    WebTurboConfig(Builder b) {
        webViewPrepare = b.webViewPrepare;
        webResourcePreload = b.webResourcePreload;
        dnsPrefetch = b.dnsPrefetch;
        offlinePkg = b.offlinePkg;
    }

    @Override
    public String toString() {
        return "WebTurboConfig{webViewPrepare=" + webViewPrepare + ", webResourcePreload=" + webResourcePreload
                + ", dnsPrefetch=" + dnsPrefetch + ", offlinePkg=" + offlinePkg + "}";
    }

    public static class Builder {
        boolean webViewPrepare;
        boolean webResourcePreload;
        boolean dnsPrefetch;
        boolean offlinePkg;

        public Builder enableWebViewPrepare(boolean b) {
            webViewPrepare = b;
            return this;
        }

        public Builder enableWebResourcePreload(boolean b) {
            webResourcePreload = b;
            return this;
        }

        public Builder enableDnsPrefetch(boolean b) {
            dnsPrefetch = b;
            return this;
        }

        public Builder enableOfflinePkg(boolean b) {
            offlinePkg = b;
            return this;
        }

        /**
         * Each call makes a new config, so one builder can be changed and built again without
         * affecting earlier results.
         */
        public WebTurboConfig build() {
            return new WebTurboConfig(this);
        }
    }
}
