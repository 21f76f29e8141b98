package com.netease.unisdk.ngvoice2;

import java.util.List;

/** Stand-in: the texts heard by speech to text (null when the microphone can't be used). */
public interface SpeechToTextCallback {
    void onResult(List<String> texts);
}
