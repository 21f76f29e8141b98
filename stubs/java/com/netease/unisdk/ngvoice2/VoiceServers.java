package com.netease.unisdk.ngvoice2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the servers that the voice library talks to (file store, translation, text to
 * speech), run inside the library on this machine. The store is the folder "ngvoice-store" in
 * java.io.tmpdir: upload keeps a copy of the file under a new key, download gives it back by key.
 * Translation is the recogniser's text of the stored file; text to speech is the synthesiser's.
 */
final class VoiceServers {
    static final int OK = 0;
    static final int BAD_REQUEST = 400;
    static final int NOT_FOUND = 404;

    private VoiceServers() {
    }

    private static File store() {
        File dir = new File(System.getProperty("java.io.tmpdir"), "ngvoice-store");
        dir.mkdirs();
        return dir;
    }

    static String upload(File file) throws IOException {
        String key = UUID.randomUUID().toString().replace("-", "");
        Files.copy(file.toPath(), new File(store(), key).toPath());
        return key;
    }

    /** The stored file of a key, or null when the key names none (404). */
    static File download(String key) {
        File file = new File(store(), key);
        return key.matches("[0-9a-f]{32}") && file.isFile() ? file : null;
    }

    /** The text of the stored file ("" when it carries none), or null for an unknown key. */
    static String translate(String key) throws IOException {
        File file = download(key);
        if (file == null) {
            return null;
        }
        List<String> texts = VoiceData.hear(file);
        return String.join(" ", texts);
    }

    static void textToSpeech(String text, File out, int rate) throws IOException {
        VoiceData.write(out, VoiceData.speak(text, rate), rate);
    }
}
