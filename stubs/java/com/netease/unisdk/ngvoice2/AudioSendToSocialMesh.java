package com.netease.unisdk.ngvoice2;

import java.util.concurrent.Executor;

/**
 * Stand-in for the voice library's real-time translation over the social-mesh websocket: the
 * connection and its server run inside the library on this machine. The sound sent is heard by the
 * stand-in's recogniser; each time its text grows the callback gets it (not yet ended), and at the
 * end the whole text (ended, done) and the voice file. Results go through the given executor.
 */
public class AudioSendToSocialMesh {
    public interface AudioSendCallback {
        void onTranslateText(String text, boolean isEnd, boolean isDone);

        void onVoiceFinish(String filePath, boolean success, int code, String errorMsg);

        void onDisConnect();
    }

    private final Executor deliver;
    private AudioSendCallback callback;
    private VoiceData.Listener heard;

    AudioSendToSocialMesh(Executor deliver) {
        this.deliver = deliver;
    }

    /** Connects (once) and begins a new translation for this callback. */
    synchronized void begin(AudioSendCallback callback) {
        this.callback = callback;
        heard = new VoiceData.Listener();
    }

    synchronized void send(short[] pcm, int n) {
        if (heard != null && heard.hear(pcm, n)) {
            final AudioSendCallback to = callback;
            final String text = heard.text();
            deliver.execute(() -> to.onTranslateText(text, false, false));
        }
    }

    synchronized void end(final String filePath, final boolean success, final int code, final String errorMsg) {
        if (heard == null) {
            return;
        }
        heard.end();
        final AudioSendCallback to = callback;
        final String text = heard.text();
        heard = null;
        deliver.execute(() -> {
            to.onTranslateText(text, true, true);
            to.onVoiceFinish(filePath, success, code, errorMsg);
        });
    }

    synchronized void disconnect() {
        if (callback != null) {
            final AudioSendCallback to = callback;
            callback = null;
            deliver.execute(to::onDisConnect);
        }
    }
}
