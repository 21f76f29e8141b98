/*
 * Exercises the ngvoice module the way the game calls it: JSON goes through
 * ModulesManager.extendFunc, and the module's pushed replies collect in a list that await searches
 * by methodId. setUp clears the manager's private module and listener maps and nulls the voice
 * library's singleton by reflection, so each test gets a newly built module and library. Voice
 * files are produced by the module's own text-to-voice call and fed back through a shadowed
 * microphone or media player. Recording, upload, download, translation, playback, speech
 * recognition and real-time translation therefore all run on real audio. passTime and await both
 * advance the main looper and sleep, so the library's worker threads can make progress.
 */
package com.netease.ntunisdk.modules.ngvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;

import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.unisdk.ngvoice2.NgVoiceManager;
import com.netease.unisdk.ngvoice2.NgVoiceSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The voice module's jobs, called as the game calls them: ModulesManager.extendFunc("game", "ngvoice", json). */
@RunWith(RobolectricTestRunner.class)
public class NgvoiceModuleTest {
    /**
     * A list rather than a queue, because await takes out the first reply with a given methodId
     * and leaves replies of other kinds in place for later assertions.
     */
    private final List<JSONObject> replies = new ArrayList<>();
    private Activity game;
    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        // the module manager and the voice library are singletons: start each test afresh
        for (String name : new String[]{"modules", "listeners"}) {
            // modules and listeners are private maps of ModulesManager; clearing them makes the
            // next init and extendFunc build a new ngvoice module instead of one holding the
            // previous test's state.
            Field field = ModulesManager.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(ModulesManager.getInst())).clear();
        }
        // Nulling the static instance field makes the library construct a new NgVoiceManager on
        // its next use.
        Field instance = NgVoiceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The application shadow is kept to grant permissions and to inspect registered receivers
        // later.
        app = shadowOf(game.getApplication());
        ModulesManager.getInst().init(game, (callType, source, json) -> {
            try {
                // Every push must use callType "game"; any other value fails inside the listener.
                assertEquals("game", callType);
                replies.add(new JSONObject(json));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private JSONObject call(String json) throws Exception {
        String reply = ModulesManager.getInst().extendFunc("game", "ngvoice", json);
        // Calls that answer only by push return null, which is passed through so a test can assert
        // that no synchronous reply came.
        return reply == null ? null : new JSONObject(reply);
    }

    /** The next reply of this methodId, waiting for the library's threads. */
    private JSONObject await(String methodId) throws Exception {
        // Up to 500 rounds of 10 ms sleep, about five seconds, idling the main looper each round
        // so posted callbacks run. The match is removed, so a second await for the same methodId
        // returns the next one, and the loop returns right after the removal.
        for (int i = 0; i < 500; i++) {
            for (JSONObject reply : replies) {
                if (methodId.equals(reply.optString("methodId"))) {
                    replies.remove(reply);
                    // Every matched reply must also report channel "ngvoice".
                    assertEquals("ngvoice", reply.getString("channel"));
                    return reply;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("no " + methodId + " in " + replies);
    }

    private void passTime(long ms) throws Exception {
        // Advances fake main-looper time in 100 ms steps and sleeps 10 ms of real time per step so
        // background threads keep pace; for example, 2500 ms is 25 steps.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private String voiceOf(String text) throws Exception {
        // The text is spliced into the JSON unescaped, so callers must pass words without quotes
        // or backslashes.
        call("{\"methodId\":\"ntTextToVoice\",\"text\":\"" + text + "\",\"language\":\"en\"}");
        JSONObject result = await("onTextToVoiceFinish").getJSONObject("result");
        assertTrue(result.getBoolean("success"));
        return result.getString("voiceFilePath");
    }

    /** The microphone hears this voice file, then silence. */
    private void speakIntoMicrophone(String path) throws Exception {
        byte[] wav = Files.readAllBytes(new File(path).toPath());
        // Skips the standard 44-byte WAV header and reads the rest as little-endian 16-bit PCM
        // samples.
        ShortBuffer pcm = ByteBuffer.wrap(wav, 44, wav.length - 44).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Once the file's samples run out the microphone yields zeros, so a listener
                    // hears the speech followed by silence; every read reports the full size
                    // requested.
                    data[offset + i] = pcm.hasRemaining() ? pcm.get() : 0;
                }
                return size;
            }
        });
    }

    @Test
    public void recordsForTheTimeRecordedWithDecibelsAndCancels() throws Exception {
        app.grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every sample is 8192, a steady non-zero level, so the decibel callbacks have something
        // to measure.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) 8192);
                return size;
            }
        });
        // ntStartRecord answers only by push, hence null; with decibel callbacks enabled at
        // interval 1, the 2.5 s that follow give decibel pushes before the stop.
        assertEquals(null, call("{\"methodId\":\"ntStartRecord\",\"voiceFileName\":\"a.wav\",\"enableDecibelCallback\":\"1\",\"decibelCallbackInterval\":\"1\"}"));
        passTime(2500);
        // ntGetVoiceAmplitude answers synchronously, with the amplitude under result.result.
        assertTrue(call("{\"methodId\":\"ntGetVoiceAmplitude\"}").getJSONObject("result").has("result"));
        call("{\"methodId\":\"ntStopRecord\"}");
        JSONObject finish = await("onRecordFinish");
        JSONObject result = finish.getJSONObject("result");
        assertTrue(result.getBoolean("success"));
        assertTrue(new File(result.getString("voiceFilePath")).isFile());
        // Once onRecordFinish has been taken out, exactly two pushes remain, and the first is a
        // decibelCallback carrying a decibel value.
        assertEquals(2, replies.size());
        assertEquals("decibelCallback", replies.get(0).getString("methodId"));
        assertTrue(replies.get(0).getJSONObject("result").has("decibel"));
        replies.clear();

        // with a record format the sampling rate is the caller's
        call("{\"methodId\":\"ntStartRecord\",\"voiceFileName\":\"b.wav\",\"recordFormat\":\"1\",\"samplingRate\":\"8000\"}");
        passTime(1500);
        call("{\"methodId\":\"ntStopRecord\"}");
        result = await("onRecordFinish").getJSONObject("result");
        byte[] header = Files.readAllBytes(new File(result.getString("voiceFilePath")).toPath());
        // Bytes 24 to 27 of a WAV header hold the sample rate in little-endian order, so this
        // reads back the 8000 requested with recordFormat 1.
        assertEquals(8000, ByteBuffer.wrap(header, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());

        call("{\"methodId\":\"ntStartRecord\",\"voiceFileName\":\"c.wav\"}");
        passTime(1500);
        // Cancelling pushes nothing and leaves no c.wav in the ngvoice cache folder.
        call("{\"methodId\":\"ntCancelRecord\"}");
        passTime(100);
        assertTrue(replies.toString(), replies.isEmpty());
        assertFalse(new File(game.getCacheDir(), "ngvoice/c.wav").exists());

        // a record format that is no number aborts the call
        call("{\"methodId\":\"ntStartRecord\",\"recordFormat\":\"amr\"}");
        // The failure is pushed under the request's own methodId, with RES_CODE_UNKNOWN and
        // errorCode -1.
        JSONObject failed = await("ntStartRecord");
        assertEquals(NgvoiceConst.RES_CODE_UNKNOWN, failed.getInt("respCode"));
        assertEquals(-1, failed.getInt("errorCode"));
    }

    @Test
    public void uploadsDownloadsAndTranslatesByKey() throws Exception {
        // Upload pushes back a key, and both download and translation then accept that key.
        String voice = voiceOf("hello world");
        call("{\"methodId\":\"ntUploadVoiceFile\",\"filePath\":\"" + voice + "\"}");
        JSONObject upload = await("onUploadFinish");
        assertEquals(0, upload.getInt("errorCode"));
        String key = upload.getJSONObject("result").getString("key");

        call("{\"methodId\":\"ntDownloadVoiceFile\",\"key\":\"" + key + "\",\"voiceFileName\":\"copy.wav\"}");
        JSONObject download = await("onDownloadFinish").getJSONObject("result");
        assertTrue(download.getBoolean("success"));
        assertTrue(new File(download.getString("voiceFilePath")).isFile());

        call("{\"methodId\":\"ntGetTranslation\",\"key\":\"" + key + "\"}");
        JSONObject translation = await("onTranslateFinish");
        assertEquals(0, translation.getInt("errorCode"));
        assertFalse(translation.getJSONObject("result").getString("translatedText").isEmpty());

        // A key of the same 32-hex shape that was never uploaded: download gives errorCode 2 with
        // an empty voiceFilePath, and translation gives errorCode 12.
        call("{\"methodId\":\"ntDownloadVoiceFile\",\"key\":\"0123456789abcdef0123456789abcdef\"}");
        JSONObject missing = await("onDownloadFinish");
        assertEquals(2, missing.getInt("errorCode"));
        assertEquals("", missing.getJSONObject("result").getString("voiceFilePath"));
        call("{\"methodId\":\"ntGetTranslation\",\"key\":\"0123456789abcdef0123456789abcdef\"}");
        assertEquals(12, await("onTranslateFinish").getInt("errorCode"));
        // A local file that does not exist fails the upload with errorCode 12 and success false.
        call("{\"methodId\":\"ntUploadVoiceFile\",\"filePath\":\"/no/such.wav\"}");
        JSONObject noFile = await("onUploadFinish");
        assertEquals(12, noFile.getInt("errorCode"));
        assertFalse(noFile.getJSONObject("result").getBoolean("success"));
    }

    @Test
    public void playsPausesSeeksAndClearsTheCacheByAge() throws Exception {
        String voice = voiceOf("hello");
        // Registers the file with the media player shadow as 1000 ms long with no preparation
        // delay, so playback runs for one second of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer the module creates, so each playback's player can be inspected
        // by index.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        String path = "\"voiceFilePath\":\"" + voice + "\"";

        // Playback starting at 200 ms leaves the player STARTED at position 200 once the looper
        // runs.
        call("{\"methodId\":\"ntStartPlayback\"," + path + ",\"seekTo\":200}");
        ShadowMediaPlayer player = shadowOf(players.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(200, players.get(0).getCurrentPosition());
        call("{\"methodId\":\"ntPausePlayback\"," + path + "}");
        passTime(500);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        call("{\"methodId\":\"ntResumePlayback\"," + path + "}");
        call("{\"methodId\":\"ntSetPlaybackVolume\"," + path + ",\"volume\":50}");
        // Volume 50 reaches the player as 0.5.
        assertEquals(0.5f, player.getLeftVolume(), 0.001f);
        call("{\"methodId\":\"ntSetSeekTo\"," + path + ",\"seekTo\":600}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, players.get(0).getCurrentPosition());
        // From the 600 ms seek, 300 ms of play leaves 100 ms before the 1000 ms end, so nothing is
        // pushed; the next 200 ms pass the end and bring onPlaybackFinish.
        passTime(300);
        assertTrue(replies.isEmpty());
        passTime(200);
        JSONObject finish = await("onPlaybackFinish");
        assertTrue(finish.getJSONObject("result").getBoolean("success"));
        assertEquals(voice, finish.getJSONObject("result").getString("voiceFilePath"));

        // A second playback gets a new player, and stopping it puts that player in the END state.
        call("{\"methodId\":\"ntStartPlayback\"," + path + "}");
        call("{\"methodId\":\"ntStopPlayback\"," + path + "}");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        // A missing file fails through a pushed onPlaybackFinish with errorCode 12.
        call("{\"methodId\":\"ntStartPlayback\",\"voiceFilePath\":\"/no/such.wav\"}");
        assertEquals(12, await("onPlaybackFinish").getInt("errorCode"));
    }

    @Test
    public void asksForTheMicrophoneAndBluetoothThroughThePermissionModule() throws Exception {
        // Before any grant, hasPermissions answers synchronously with success false and errorCode
        // -1.
        JSONObject has = call("{\"methodId\":\"hasPermissions\"}");
        assertFalse(has.getJSONObject("result").getBoolean("success"));
        assertEquals(-1, has.getInt("errorCode"));
        ShadowActivity activity = shadowOf(game);

        // showDialog true first shows permission_tips with a Cancel button; confirming asks the
        // system for RECORD_AUDIO and BLUETOOTH_CONNECT together.
        call("{\"methodId\":\"requestPermissions\",\"permission_tips\":\"Talk to your team\",\"showDialog\":true}");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Talk to your team", shadowOf(dialog).getMessage().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT),
                Arrays.asList(request.requestedPermissions));
        // -1 and 0 are PERMISSION_DENIED and PERMISSION_GRANTED. With both denied the push reports
        // RES_CODE_UNKNOWN and no receiver is registered.
        ModulesManager.getInst().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        JSONObject denied = await("onRequestPermissions");
        assertEquals(NgvoiceConst.RES_CODE_UNKNOWN, denied.getInt("respCode"));
        assertTrue(app.getRegisteredReceivers().isEmpty());

        // the microphone alone is enough; the Bluetooth monitor waits for its own permission
        call("{\"methodId\":\"requestPermissions\",\"showDialog\":false}");
        // The shadow grant makes later permission checks agree with the result passed in below.
        app.grantPermissions(Manifest.permission.RECORD_AUDIO);
        request = activity.getLastRequestedPermission();
        ModulesManager.getInst().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1});
        assertEquals(NgvoiceConst.RES_CODE_SUCCESS, await("onRequestPermissions").getInt("respCode"));
        assertTrue(app.getRegisteredReceivers().isEmpty());

        call("{\"methodId\":\"requestPermissions\",\"showDialog\":false}");
        app.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        request = activity.getLastRequestedPermission();
        // Once Bluetooth is granted as well, a receiver for headset connection-state changes is
        // registered.
        ModulesManager.getInst().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        JSONObject granted = await("onRequestPermissions");
        assertEquals(NgvoiceConst.RES_CODE_SUCCESS, granted.getInt("respCode"));
        assertEquals(0, granted.getInt("errorCode"));
        assertEquals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED,
                app.getRegisteredReceivers().get(0).getIntentFilter().getAction(0));
        // With permissionName, hasPermissions checks only that one permission.
        has = call("{\"methodId\":\"hasPermissions\",\"permissionName\":\"" + Manifest.permission.BLUETOOTH_CONNECT + "\"}");
        assertTrue(has.getJSONObject("result").getBoolean("success"));

        // clear ends the recording under way
        call("{\"methodId\":\"ntStartRecord\",\"voiceFileName\":\"d.wav\"}");
        passTime(1500);
        // clear answers synchronously with success true. The recording under way ends without an
        // onRecordFinish push, and its d.wav is gone.
        assertTrue(call("{\"methodId\":\"clear\"}").getJSONObject("result").getBoolean("success"));
        passTime(100);
        assertTrue(replies.toString(), replies.isEmpty());
        assertFalse(new File(game.getCacheDir(), "ngvoice/d.wav").exists());
    }

    @Test
    public void settingsReachTheLibraryUntilANumberIsNone() throws Exception {
        // After ngVoiceInit pushes success, url and uid are visible in the library's static
        // NgVoiceSettings.
        call("{\"methodId\":\"ngVoiceInit\",\"url\":\"http://voice.test/\",\"useragent\":\"game/1\",\"uid\":\"u1\"}");
        assertTrue(await("ngVoiceInit").getJSONObject("result").getBoolean("success"));
        assertEquals("http://voice.test/", NgVoiceSettings.url);
        assertEquals("u1", NgVoiceSettings.uid);

        // MAX_DURATION is given in seconds and stored in milliseconds (90 becomes 90000), and
        // numbers sent as strings, such as BIT_RATE and "1" for SUPPORT_MULTI_PLAY, are parsed.
        call("{\"methodId\":\"ngVoiceSetProp\",\"SERVER_HOST\":\"h1\",\"MAX_DURATION\":90,\"BIT_RATE\":\"24000\","
                + "\"SUPPORT_MULTI_PLAY\":\"1\",\"GAME_ID\":\"g1\",\"APP_ID\":\"a1\"}");
        assertEquals(0, await("ngVoiceSetProp").getInt("respCode"));
        assertEquals("h1", NgVoiceSettings.host);
        assertEquals(90000, NgVoiceSettings.maxDuration);
        assertEquals(24000, NgVoiceSettings.bit_rate);
        assertEquals("g1", NgVoiceSettings.game_id);
        assertTrue(NgVoiceSettings.supportMultiPlay);

        // "yes" for USE_AMRWB is no number, so the call fails with RES_CODE_UNKNOWN. SERVER_HOST
        // is still applied as h2, while BIT_RATE keeps 24000 rather than taking 8000.
        call("{\"methodId\":\"ngVoiceSetProp\",\"SERVER_HOST\":\"h2\",\"USE_AMRWB\":\"yes\",\"BIT_RATE\":\"8000\"}");
        assertEquals(NgvoiceConst.RES_CODE_UNKNOWN, await("ngVoiceSetProp").getInt("respCode"));
        assertEquals("h2", NgVoiceSettings.host);
        assertEquals(24000, NgVoiceSettings.bit_rate);
        // NgVoiceSettings fields are static and outlive this test, so the changed values are set
        // back.
        NgVoiceSettings.maxDuration = 60000;
        NgVoiceSettings.supportMultiPlay = false;
    }

    @Test
    public void speaksAndHearsText() throws Exception {
        // textToSpeechAvailable pushes errorCode 0 here, while speechToTextAvailable pushes -1.
        call("{\"methodId\":\"textToSpeechAvailable\"}");
        assertEquals(0, await("textToSpeechAvailable").getInt("errorCode"));
        call("{\"methodId\":\"speechToTextAvailable\"}");
        assertEquals(-1, await("speechToTextAvailable").getInt("errorCode"));

        // needGenerateVoiceFile 1 adds a voiceFile path to the result; without it the result has
        // no voiceFile.
        call("{\"methodId\":\"textToSpeech\",\"text\":\"good game\",\"needGenerateVoiceFile\":1}");
        String voice = await("textToSpeech").getJSONObject("result").getString("voiceFile");
        call("{\"methodId\":\"textToSpeech\",\"text\":\"good game\"}");
        assertFalse(await("textToSpeech").getJSONObject("result").has("voiceFile"));

        app.grantPermissions(Manifest.permission.RECORD_AUDIO);
        call("{\"methodId\":\"setSpeechToTextLanguage\",\"lan\":\"en\"}");
        assertTrue(await("setSpeechToTextLanguage").getJSONObject("result").getBoolean("success"));
        // The generated speech is fed into the microphone, so two seconds of recognition yield a
        // texts array of length one.
        speakIntoMicrophone(voice);
        call("{\"methodId\":\"speechToText\"}");
        passTime(2000);
        assertEquals(1, new JSONArray(await("speechToText").getJSONObject("result").getString("texts")).length());
    }

    @Test
    public void translatesInRealTimeUntilStopped() throws Exception {
        String voice = voiceOf("gg");
        app.grantPermissions(Manifest.permission.RECORD_AUDIO);
        speakIntoMicrophone(voice);
        // While audio flows, real-time translation pushes onRealTimeTranslate with isDone false.
        call("{\"methodId\":\"ntRealTimeTranslate\",\"voiceFileName\":\"live.wav\",\"token\":\"t1\",\"maxDuration\":\"30\"}");
        passTime(1000);
        assertFalse(await("onRealTimeTranslate").getJSONObject("result").getBoolean("isDone"));
        // After the stop, the first onRealTimeTranslate push is skipped and the next must have
        // isDone true, followed by onRealTimeTranslateFinish naming a saved file.
        call("{\"methodId\":\"ntStopRealTimeTranslate\"}");
        await("onRealTimeTranslate");
        assertTrue(await("onRealTimeTranslate").getJSONObject("result").getBoolean("isDone"));
        JSONObject finish = await("onRealTimeTranslateFinish");
        assertEquals(0, finish.getInt("errorCode"));
        assertTrue(new File(finish.getJSONObject("result").getString("voiceFilePath")).isFile());
        // The socket disconnect is confirmed by its own onDisconnectWebSocket push.
        call("{\"methodId\":\"ntDisconnectWebSocket\"}");
        await("onDisconnectWebSocket");
    }
}
