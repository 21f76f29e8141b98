package com.netease.epay.brick.dfs;

/**
 * Stand-in for the device-fingerprint library (outside code): it keeps the settings it is given and
 * collects nothing.
 */
public class DFSRom {
    private static Config config;

    public static void init(Config c) {
        config = c;
    }

    public static class Config {
        public String sdkVersion;
        public boolean debug;
        public boolean lite;

        public Config setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Config setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Config useLite(boolean lite) {
            this.lite = lite;
            return this;
        }
    }
}
