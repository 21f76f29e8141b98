package com.netease.cc.org.webrtc.voiceengine;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the CC WebRTC fork's audio utilities (outside code): the permission check.
 */
public class WebRtcAudioUtils {
    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
