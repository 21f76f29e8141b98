package com.netease.cc.org.webrtc.voiceengine;

/**
 * Stand-in for the CC WebRTC fork's audio recording (outside code): keeps whether a phone call
 * holds the audio, which the real recording pauses for.
 */
public class WebRtcAudioRecord {
    public static volatile boolean inPhoneCall;

    public static void setPhoneState(boolean inCall) {
        inPhoneCall = inCall;
    }
}
