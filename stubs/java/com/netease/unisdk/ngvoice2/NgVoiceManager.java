package com.netease.unisdk.ngvoice2;

import android.Manifest;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.netease.unisdk.ngvoice2.log.L;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the voice library (com.netease.unisdk.ngvoice2, outside code that can't be had), with
 * the members that the voice module calls. What the device can do it does: it records from the
 * microphone to a file (16-bit PCM WAV at the sampling rate, the one format it has: record format,
 * AMR-WB and bit rate are taken and change nothing), plays files through MediaPlayer and clears its
 * voice folder by age. Its servers are stand-ins inside it (VoiceServers, AudioSendToSocialMesh).
 * Results reach the callbacks on the main thread.
 */
public class NgVoiceManager {
    static final int ERR_NO_PERMISSION = 1;
    static final int ERR_TOO_SHORT = 2;
    static final int ERR_RECORD = 3;
    static final int ERR_NO_FILE = 4;
    private static final String TAG = "ngvoice2";
    private static final int SPEECH_MS = 10000;
    private static NgVoiceManager instance;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Map<String, MediaPlayer> players = new HashMap<>();
    private final AudioSendToSocialMesh mesh = new AudioSendToSocialMesh(main::post);
    private NgVoiceCallback callback;
    private Recorder recorder;
    private BroadcastReceiver bluetoothMonitor;
    private volatile boolean bluetoothHeadset;

    private NgVoiceManager(Context context) {
        this.context = context;
    }

    public static synchronized NgVoiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new NgVoiceManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Ends the recording and all playback. */
    public static synchronized void clear() {
        if (instance != null) {
            instance.stopRecorder(true);
            for (String path : new ArrayList<>(instance.players.keySet())) {
                instance.ntStopPlayback(path);
            }
        }
    }

    public void setCallback(NgVoiceCallback callback) {
        this.callback = callback;
    }

    public boolean hasPermissions(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /** Follows the Bluetooth headset, which recording then uses unless it is banned. */
    public void initBluetoothMonitor(Context ctx) {
        if (bluetoothMonitor != null) {
            return;
        }
        bluetoothMonitor = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                bluetoothHeadset = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0) == BluetoothProfile.STATE_CONNECTED;
            }
        };
        context.registerReceiver(bluetoothMonitor, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
    }

    public void ntStartRecord(String voiceFileName, int decibelEnable, int decibelInterval, boolean banBluetooth) {
        ntStartRecord(voiceFileName, decibelEnable, decibelInterval, NgVoiceSettings.record_format, NgVoiceSettings.use_AMRWB,
                NgVoiceSettings.bit_rate, NgVoiceSettings.sampling_rate, banBluetooth);
    }

    public void ntStartRecord(String voiceFileName, int decibelEnable, int decibelInterval, int recordFormat, int useAmrwb,
                              int bitRate, int samplingRate, boolean banBluetooth) {
        final File file = voiceFile(voiceFileName, "record");
        if (!hasPermissions(Manifest.permission.RECORD_AUDIO)) {
            main.post(() -> callback.onRecordFinish(false, file.getPath(), 0, ERR_NO_PERMISSION, "no RECORD_AUDIO permission"));
            return;
        }
        L.d(TAG, "record " + file + " format " + recordFormat + " amrwb " + useAmrwb + " bitRate " + bitRate);
        startRecorder(file, samplingRate, NgVoiceSettings.maxDuration, decibelEnable == 1 ? decibelInterval : 0, banBluetooth,
                new Sound() {
                    @Override
                    public void onEnd(Recorder r) {
                        final float duration = r.seconds();
                        final String path = file.getPath();
                        if (r.cancelled) {
                            file.delete();
                        } else if (r.errorMsg != null) {
                            main.post(() -> callback.onRecordFinish(false, path, duration, ERR_RECORD, r.errorMsg));
                        } else if (duration * 1000 < NgVoiceSettings.minDuration) {
                            file.delete();
                            main.post(() -> callback.onRecordFinish(false, path, duration, ERR_TOO_SHORT, "recording too short"));
                        } else {
                            main.post(() -> callback.onRecordFinish(true, path, duration, 0, ""));
                        }
                    }
                });
    }

    public void ntStopRecord() {
        stopRecorder(false);
    }

    public void ntCancelRecord() {
        stopRecorder(true);
    }

    public float ntGetVoiceAmplitude() {
        Recorder r = recorder;
        return r == null ? 0 : r.amplitude;
    }

    public void ntUploadVoiceFile(final String filePath, String fpUrl, String fpToken, String fpFileUrl, String fpFileFormat) {
        worker.execute(() -> {
            try {
                if (!new File(filePath).isFile()) {
                    throw new IOException("no file " + filePath);
                }
                String key = VoiceServers.upload(new File(filePath));
                main.post(() -> callback.onUploadFinish(true, 0, filePath, key));
            } catch (IOException e) {
                L.d(TAG, "upload: " + e);
                main.post(() -> callback.onUploadFinish(false, ERR_NO_FILE, filePath, ""));
            }
        });
    }

    /** On failure the voice file path is the server's code: "400" (no key) or "404" (unknown key). */
    public void ntDownloadVoiceFile(final String key, String voiceFileName) {
        final File out = voiceFile(voiceFileName, key);
        worker.execute(() -> {
            File stored = TextUtils.isEmpty(key) ? null : VoiceServers.download(key);
            int code = TextUtils.isEmpty(key) ? VoiceServers.BAD_REQUEST : stored == null ? VoiceServers.NOT_FOUND : VoiceServers.OK;
            if (stored != null) {
                try {
                    Files.copy(stored.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    code = ERR_NO_FILE;
                }
            }
            final int result = code;
            main.post(() -> callback.onDownloadFinish(result == VoiceServers.OK, result, key,
                    result == VoiceServers.OK ? out.getPath() : String.valueOf(result)));
        });
    }

    /** The text of a stored voice file ("" when it carries none), null for an unknown key. */
    public void ntGetTranslation(final String key) {
        worker.execute(() -> {
            String text;
            try {
                text = VoiceServers.translate(key);
            } catch (IOException e) {
                text = null;
            }
            final String translated = text;
            main.post(() -> callback.onTranslateFinish(key, translated));
        });
    }

    public void ntStartPlayback(final String path, int seekTo) {
        if (NgVoiceSettings.supportMultiPlay) {
            ntStopPlayback(path);
        } else {
            for (String playing : new ArrayList<>(players.keySet())) {
                ntStopPlayback(playing);
            }
        }
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            if (seekTo > 0) {
                player.seekTo(seekTo);
            }
            player.setOnCompletionListener(p -> endPlayback(path, p, true, 0));
            player.setOnErrorListener((p, what, extra) -> {
                endPlayback(path, p, false, what);
                return true;
            });
            player.start();
            players.put(path, player);
        } catch (Exception e) {
            L.d(TAG, "playback " + path + ": " + e);
            player.release();
            main.post(() -> callback.onPlaybackFinish(false, path, 0));
        }
    }

    private void endPlayback(String path, MediaPlayer player, boolean success, int code) {
        player.release();
        players.remove(path);
        callback.onPlaybackFinish(success, path, code);
    }

    public void ntStopPlayback(String path) {
        MediaPlayer player = players.remove(path);
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    public void ntPausePlayback(String path) {
        MediaPlayer player = players.get(path);
        if (player != null) {
            player.pause();
        }
    }

    public void ntResumePlayback(String path) {
        MediaPlayer player = players.get(path);
        if (player != null) {
            player.start();
        }
    }

    public void ntSetVolume(String path, float volume) {
        MediaPlayer player = players.get(path);
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    public void ntSeekTo(String path, int ms) {
        MediaPlayer player = players.get(path);
        if (player != null) {
            player.seekTo(ms);
        }
    }

    /** Deletes the voice files older than the given seconds (all of them for 0), but not those playing. */
    public void ntClearVoiceCache(long seconds) {
        long before = System.currentTimeMillis() - seconds * 1000;
        File[] files = voiceDir().listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isFile() && file.lastModified() <= before && !players.containsKey(file.getPath())) {
                file.delete();
            }
        }
    }

    /** The stand-in's own synthesiser is always there. */
    public boolean textToSpeechAvailable() {
        return true;
    }

    /** Speech to text listens through the microphone. */
    public boolean speechToTextAvailable() {
        return hasPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Speaks the text, into a voice file when asked (its path is the result), else aloud (null). */
    public void textToSpeech(final String text, final boolean needFile, final TextToSpeechCallback cb) {
        final File file = needFile ? voiceFile("", "speech") : new File(context.getCacheDir(), "speech.wav");
        worker.execute(() -> {
            try {
                VoiceData.write(file, VoiceData.speak(text, NgVoiceSettings.sampling_rate), NgVoiceSettings.sampling_rate);
            } catch (IOException e) {
                main.post(() -> cb.onResult(null));
                return;
            }
            main.post(() -> {
                if (!needFile) {
                    MediaPlayer player = new MediaPlayer();
                    try {
                        player.setDataSource(file.getPath());
                        player.prepare();
                        player.setOnCompletionListener(MediaPlayer::release);
                        player.start();
                    } catch (Exception e) {
                        L.d(TAG, "speak: " + e);
                        player.release();
                    }
                }
                cb.onResult(needFile ? file.getPath() : null);
            });
        });
    }

    /**
     * Listens through the microphone until half a second of silence follows what was said (or for
     * ten seconds) and gives the texts heard; null without the microphone permission.
     */
    public void speechToText(final SpeechToTextCallback cb) {
        if (!speechToTextAvailable()) {
            main.post(() -> cb.onResult(null));
            return;
        }
        final int rate = NgVoiceSettings.sampling_rate;
        final VoiceData.Listener heard = new VoiceData.Listener();
        startRecorder(null, rate, SPEECH_MS, 0, false, new Sound() {
            private long quiet;

            @Override
            public boolean onSound(short[] pcm, int n) {
                heard.hear(pcm, n);
                quiet = heard.speaking() || heard.texts.isEmpty() ? 0 : quiet + n;
                return quiet < rate / 2;
            }

            @Override
            public void onEnd(Recorder r) {
                heard.end();
                main.post(() -> cb.onResult(r.errorMsg == null ? heard.texts : null));
            }
        });
    }

    public void setSpeechToTextLanguage(String language) {
        L.d(TAG, "speech to text language " + language + " (the stand-in hears any)");
    }

    /** The text-to-speech server: writes the voice file of the text. */
    public void textToSpeechServer(final String text, String language, String voiceFileName, final TextToSpeechServerCallback cb) {
        final File file = voiceFile(voiceFileName, "speech");
        worker.execute(() -> {
            if (TextUtils.isEmpty(text)) {
                main.post(() -> cb.onResult(VoiceServers.BAD_REQUEST, "no text", ""));
                return;
            }
            try {
                VoiceServers.textToSpeech(text, file, NgVoiceSettings.sampling_rate);
                main.post(() -> cb.onResult(0, "", file.getPath()));
            } catch (IOException e) {
                main.post(() -> cb.onResult(ERR_NO_FILE, String.valueOf(e), ""));
            }
        });
    }

    /** Records to the file and sends the sound to the real-time translation; maxDuration in seconds (0: the setting). */
    public void ntRealTimeTranslate(final AudioSendToSocialMesh.AudioSendCallback cb, String token, String gameId, String appId,
                                    String voiceFileName, int maxDuration, boolean banBluetooth, int decibelEnable, int decibelInterval) {
        final File file = voiceFile(voiceFileName, "translate");
        if (!hasPermissions(Manifest.permission.RECORD_AUDIO)) {
            main.post(() -> cb.onVoiceFinish(file.getPath(), false, ERR_NO_PERMISSION, "no RECORD_AUDIO permission"));
            return;
        }
        L.d(TAG, "real-time translation for game " + gameId + " app " + appId + " at " + NgVoiceSettings.social_mesh_url);
        mesh.begin(cb);
        startRecorder(file, NgVoiceSettings.sampling_rate, maxDuration > 0 ? maxDuration * 1000 : NgVoiceSettings.maxDuration,
                decibelEnable == 1 ? decibelInterval : 0, banBluetooth, new Sound() {
                    @Override
                    public boolean onSound(short[] pcm, int n) {
                        mesh.send(pcm, n);
                        return true;
                    }

                    @Override
                    public void onEnd(Recorder r) {
                        String error = r.cancelled ? "cancelled" : r.errorMsg;
                        mesh.end(file.getPath(), error == null, error == null ? 0 : ERR_RECORD, error == null ? "" : error);
                    }
                });
    }

    public void ntRealTimeTranslateStop(AudioSendToSocialMesh.AudioSendCallback cb) {
        stopRecorder(false);
    }

    public void ntDisconnectWebSocket() {
        stopRecorder(false);
        mesh.disconnect();
    }

    private abstract class Sound implements Recorder.Listener {
        @Override
        public boolean onSound(short[] pcm, int n) {
            return true;
        }

        @Override
        public void onDecibel(double decibel) {
            main.post(() -> callback.onRecordVolumeData(String.format(Locale.US, "%.1f", decibel), (int) decibel));
        }
    }

    private synchronized void startRecorder(File file, int rate, int maxMs, int decibelSec, boolean banBluetooth, Recorder.Listener listener) {
        stopRecorder(true);
        AudioManager sco = null;
        if (!banBluetooth && bluetoothHeadset) {
            sco = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            sco.startBluetoothSco();
        }
        recorder = new Recorder(file, rate > 0 ? rate : NgVoiceSettings.sampling_rate, maxMs, decibelSec, sco, listener);
        recorder.start();
    }

    private synchronized void stopRecorder(boolean cancel) {
        if (recorder != null) {
            recorder.finish(cancel);
            recorder = null;
        }
    }

    private File voiceDir() {
        File dir = TextUtils.isEmpty(NgVoiceSettings.local_path) ? new File(context.getCacheDir(), "ngvoice") : new File(NgVoiceSettings.local_path);
        dir.mkdirs();
        return dir;
    }

    /** The named file, in the voice folder unless the name is a whole path; a new name when empty. */
    private File voiceFile(String name, String prefix) {
        if (TextUtils.isEmpty(name)) {
            name = prefix + "_" + System.currentTimeMillis() + ".wav";
        }
        File file = new File(name);
        return file.isAbsolute() ? file : new File(voiceDir(), name);
    }
}
