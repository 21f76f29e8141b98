package com.netease.ntunisdk.kas;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int unikas_message = 0x7f0d0070;
        public static int unikas_title = 0x7f0d0071;
    }
    public static final class raw {
        private raw() {}
        public static int orbit = 0x7f0c0000;
    }
}
