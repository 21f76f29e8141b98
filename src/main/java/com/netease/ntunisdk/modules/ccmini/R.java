package com.netease.ntunisdk.modules.ccmini;

public final class R {
    private R() {
    }

    public static final class string {
        public static int ngmodules_ccmini_need_recordaudio_permission = 2131558471;
        public static int ngmodules_ccmini_permission_cancel = 2131558472;
        public static int ngmodules_ccmini_permission_sure = 2131558473;

        private string() {
        }
    }
}
