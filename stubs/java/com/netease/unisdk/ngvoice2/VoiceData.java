package com.netease.unisdk.ngvoice2;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the voice library's stand-in: its one audio format and its speech. Voice files are 16-bit
 * mono PCM WAV. The stand-in's synthesiser speaks a text by holding each UTF-8 byte b as the sample
 * +-(0x4000 | b) for 50 ms, the sign changing from byte to byte, with silence around it; its
 * recogniser ({@link Listener}) hears such a text back from a file or from the microphone. Silence
 * and other sound carry no text.
 */
final class VoiceData {
    private static final int TEXT = 0x4000;
    private static final int HEADER = 44;

    private VoiceData() {
    }

    /** A WAV file written as the samples come; close() fills in the header. */
    static final class WavWriter implements Closeable {
        private final RandomAccessFile out;
        private final int rate;
        long samples;

        WavWriter(File file, int rate) throws IOException {
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            this.rate = rate;
            out = new RandomAccessFile(file, "rw");
            out.setLength(0);
            out.write(new byte[HEADER]);
        }

        void write(short[] pcm, int n) throws IOException {
            ByteBuffer b = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < n; i++) {
                b.putShort(pcm[i]);
            }
            out.write(b.array());
            samples += n;
        }

        @Override
        public void close() throws IOException {
            int data = (int) samples * 2;
            ByteBuffer h = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN);
            h.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                    .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
            out.seek(0);
            out.write(h.array());
            out.close();
        }
    }

    static void write(File file, short[] pcm, int rate) throws IOException {
        try (WavWriter w = new WavWriter(file, rate)) {
            w.write(pcm, pcm.length);
        }
    }

    static short[] read(File file) throws IOException {
        byte[] all = Files.readAllBytes(file.toPath());
        if (all.length < HEADER) {
            return new short[0];
        }
        short[] pcm = new short[(all.length - HEADER) / 2];
        ByteBuffer.wrap(all, HEADER, pcm.length * 2).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        return pcm;
    }

    static short[] speak(String text, int rate) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int hold = rate / 20;
        short[] pcm = new short[(bytes.length + 2) * hold];
        for (int i = 0; i < bytes.length; i++) {
            short s = (short) (TEXT | (bytes[i] & 0xFF));
            Arrays.fill(pcm, (i + 1) * hold, (i + 2) * hold, i % 2 == 0 ? s : (short) -s);
        }
        return pcm;
    }

    static List<String> hear(File file) throws IOException {
        Listener listener = new Listener();
        short[] pcm = read(file);
        listener.hear(pcm, pcm.length);
        listener.end();
        return listener.texts;
    }

    /** The recogniser: hears the texts in samples as they come; a text ends where the sound carries none. */
    static final class Listener {
        final List<String> texts = new ArrayList<>();
        private final ByteArrayOutputStream piece = new ByteArrayOutputStream();
        private int last;

        /** Returns true when a text was begun or grew. */
        boolean hear(short[] pcm, int n) {
            boolean grew = false;
            for (int i = 0; i < n; i++) {
                int s = pcm[i];
                int v = Math.abs(s);
                if ((v & 0xFF00) == TEXT) {
                    if (s != last) {
                        piece.write(v & 0xFF);
                        grew = true;
                    }
                } else {
                    end();
                }
                last = s;
            }
            return grew;
        }

        void end() {
            if (piece.size() > 0) {
                texts.add(new String(piece.toByteArray(), StandardCharsets.UTF_8));
                piece.reset();
            }
        }

        boolean speaking() {
            return piece.size() > 0;
        }

        /** All that was heard so far, the text being spoken included. */
        String text() {
            List<String> all = new ArrayList<>(texts);
            if (speaking()) {
                all.add(new String(piece.toByteArray(), StandardCharsets.UTF_8));
            }
            return String.join(" ", all);
        }
    }
}
