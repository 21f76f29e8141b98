package com.netease.cc.org.webrtc.voiceengine;

/**
 * Stand-in for the CC voice engine's online configuration (outside code, filled from the engine's
 * server, which is not rebuilt): no key is configured, so each read gives its default.
 */
public class WebRtcAudioOnlineConfig {
    public static int GetOnlineConfigInt(String key, int def) {
        return def;
    }
}
