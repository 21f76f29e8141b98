package com.netease.ntunisdk.modules.canarycontrol;

public final class R {
    private R() {
    }
}
