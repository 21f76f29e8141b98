package com.netease.unisdk.ngvoice2;

/** Stand-in: the result of the text-to-speech server (code 0 and the voice file, or an error). */
public interface TextToSpeechServerCallback {
    void onResult(int code, String errorMsg, String voiceFileName);
}
