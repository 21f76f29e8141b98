package com.netease.cc.org.webrtc.voiceengine;

/**
 * Stand-in for the CC WebRTC fork's audio playout (outside code): keeps whether a phone call
 * holds the audio, which the real playout pauses for.
 */
public class WebRtcAudioTrack {
    public static volatile boolean inPhoneCall;

    public static void setPhoneState(boolean inCall) {
        inPhoneCall = inCall;
    }
}
