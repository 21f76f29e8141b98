package com.netease.unisdk.ngvoice2;

/** Stand-in: the local text-to-speech result (the voice file, or null when it was only spoken). */
public interface TextToSpeechCallback {
    void onResult(String voiceFile);
}
