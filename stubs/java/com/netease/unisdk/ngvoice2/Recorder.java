package com.netease.unisdk.ngvoice2;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * Part of the voice library's stand-in: takes the microphone (AudioRecord) on its own thread and
 * writes what it hears to a WAV file (or to no file). The time recorded follows SystemClock: as much
 * sound is read as time has passed since the start, up to the stop or the longest duration.
 */
final class Recorder extends Thread {
    interface Listener {
        /** Each block of samples as it is read; false ends the recording. */
        boolean onSound(short[] pcm, int n);

        void onDecibel(double decibel);

        /** On the recorder's thread once it has ended, cancelled or failed (errorMsg set). */
        void onEnd(Recorder recorder);
    }

    final File file;
    final int rate;
    volatile boolean cancelled;
    volatile float amplitude;
    String errorMsg;
    private final long maxSamples;
    private final long decibelSamples;
    private final AudioManager sco;
    private final Listener listener;
    private final long start = SystemClock.elapsedRealtime();
    private volatile long stopAt = Long.MAX_VALUE;
    private long samples;

    /** decibelSec 0: no decibel reports; sco: the Bluetooth headset in use, given back at the end. */
    Recorder(File file, int rate, int maxMs, int decibelSec, AudioManager sco, Listener listener) {
        this.file = file;
        this.rate = rate;
        this.maxSamples = (long) maxMs * rate / 1000;
        this.decibelSamples = (long) decibelSec * rate;
        this.sco = sco;
        this.listener = listener;
    }

    float seconds() {
        return samples / (float) rate;
    }

    /** Stops the recording at this time and waits for its end. */
    void finish(boolean cancel) {
        cancelled = cancel;
        stopAt = SystemClock.elapsedRealtime();
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        AudioRecord mic = null;
        VoiceData.WavWriter out = null;
        try {
            int min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mic = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, rate / 5));
            if (mic.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("microphone unavailable");
            }
            if (file != null) {
                out = new VoiceData.WavWriter(file, rate);
            }
            mic.startRecording();
            short[] pcm = new short[rate / 10];
            double power = 0;
            long powerSamples = 0;
            while (true) {
                long now = Math.min(SystemClock.elapsedRealtime(), stopAt);
                long due = Math.min((now - start) * rate / 1000, maxSamples);
                if (samples >= due) {
                    if (now >= stopAt || samples >= maxSamples) {
                        break;
                    }
                    Thread.sleep(10);
                    continue;
                }
                int n = mic.read(pcm, 0, (int) Math.min(pcm.length, due - samples));
                if (n <= 0) {
                    throw new IOException("microphone read " + n);
                }
                if (out != null) {
                    out.write(pcm, n);
                }
                samples += n;
                int peak = 0;
                for (int i = 0; i < n; i++) {
                    peak = Math.max(peak, Math.abs(pcm[i]));
                    power += pcm[i] * pcm[i];
                }
                amplitude = peak / 32767f;
                powerSamples += n;
                if (decibelSamples > 0 && powerSamples >= decibelSamples) {
                    listener.onDecibel(20 * Math.log10(Math.max(1, Math.sqrt(power / powerSamples))));
                    power = 0;
                    powerSamples = 0;
                }
                if (!listener.onSound(pcm, n)) {
                    break;
                }
            }
        } catch (Exception e) {
            errorMsg = String.valueOf(e);
        } finally {
            if (mic != null) {
                mic.release();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    errorMsg = String.valueOf(e);
                }
            }
            if (sco != null) {
                sco.stopBluetoothSco();
            }
            amplitude = 0;
        }
        listener.onEnd(this);
    }
}
