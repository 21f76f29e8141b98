package com.netease.unisdk.ngvoice2;

/** Stand-in: the results of the voice library's recording, playback, file store and translation. */
public interface NgVoiceCallback {
    void onRecordFinish(boolean success, String voiceFilePath, float duration, int errorCode, String errorMsg);

    void onRecordVolumeData(String decibel, int decibelInt);

    void onPlaybackFinish(boolean success, String voiceFilePath, int errorCode);

    void onUploadFinish(boolean success, int errorCode, String filePath, String key);

    void onDownloadFinish(boolean success, int errorCode, String key, String voiceFilePath);

    void onTranslateFinish(String key, String text);
}
