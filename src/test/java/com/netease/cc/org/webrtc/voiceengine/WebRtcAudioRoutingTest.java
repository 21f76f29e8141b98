/*
 * Drives the voice engine's audio routing only through ModulesManager's extendFunc("game",
 * "ccmini", ...), as a game would. startEngine starts the engine and waits for the speaker to come
 * on. Each test then fires Android events through Robolectric shadows and reads the "status"
 * control reply to see the last value the engine recorded for each event. The field started is
 * shared by startEngine and closeEngine, so a test that closes the engine itself does not get a
 * second close. control() wraps a command in a control call and unpacks controlData, lastEvent()
 * reads one event with -1 for none, and waitFor() polls for changes that do not arrive on the test
 * thread.
 */
package com.netease.cc.org.webrtc.voiceengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.netease.ntunisdk.modules.api.ModulesManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;

/** The routing as the voice engine runs it: started and controlled by the game through ccmini. */
@RunWith(RobolectricTestRunner.class)
public class WebRtcAudioRoutingTest {
    private ActivityController<Activity> game;
    private AudioManager audio;
    private boolean started;

    @Before
    public void startEngine() {
        // setup() takes the activity through create, start and resume, so the game is in the
        // foreground before the engine starts. The later background event depends on this.
        game = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = game.get();
        // Permissions are granted before start, because the Bluetooth, network and phone-state
        // registrations are made while the engine starts.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE);
        // The adapter is given a HEADSET proxy to hand out; closeUndoesEveryRegistration later
        // checks that it is no longer active.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The callback does nothing, because every result is read from the return value of
        // extendFunc.
        ModulesManager.getInst().init(activity, (callType, source, json) -> { });
        // A respCode of 0 means the start succeeded. If it is not 0, started stays false, the
        // assert below fails and closeEngine skips the close.
        started = ccmini("{\"methodId\":\"start\"}").optInt("respCode") == 0;
        assertTrue(started);
        // the routing sets the speaker once its listeners are registered
        assertTrue(waitFor(() -> audio.isSpeakerphoneOn()));
    }

    @After
    public void closeEngine() {
        if (started) {
            ccmini("{\"methodId\":\"close\"}");
        }
    }

    @Test
    public void deviceCallNetworkAndBackgroundEventsReachTheEngine() throws Exception {
        // The wired state is set on AudioManager before the broadcast, so plugging in turns the
        // speaker off and unplugging turns it back on.
        audio.setWiredHeadsetOn(true);
        headsetPlug(1);
        assertEquals(1, lastEvent("headset"));
        assertFalse(audio.isSpeakerphoneOn());
        audio.setWiredHeadsetOn(false);
        headsetPlug(0);
        assertEquals(0, lastEvent("headset"));
        assertTrue(audio.isSpeakerphoneOn());

        AudioDeviceInfo bt = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
        shadowOf(audio).addOutputDevice(bt, true);
        // idleFor moves the main looper's clock 800 ms so delayed work for the device change runs.
        // waitFor still polls for up to 3 s of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(waitFor(() -> lastEvent("bluetooth") == 1 && !audio.isSpeakerphoneOn()));
        shadowOf(audio).removeOutputDevice(bt, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(waitFor(() -> lastEvent("bluetooth") == 0 && audio.isSpeakerphoneOn()));

        // Setting the call state to ringing is recorded as that same TelephonyManager constant,
        // and status reports inPhoneCall as true.
        shadowOf((TelephonyManager) game.get().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(TelephonyManager.CALL_STATE_RINGING, lastEvent("phoneCall"));
        assertTrue(control("status").getBoolean("inPhoneCall"));

        ConnectivityManager cm = (ConnectivityManager) game.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = ShadowNetwork.newInstance(1);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        // The registered network callbacks are called one by one by the test itself. Wi-Fi
        // becoming available records 2, and losing it records 1.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(wifi);
        }
        assertEquals(2, lastEvent("network"));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(wifi);
        }
        assertEquals(1, lastEvent("network"));

        // Pausing and stopping the activity records background as 1; starting and resuming it
        // records 0.
        game.pause().stop();
        assertEquals(1, lastEvent("background"));
        game.start().resume();
        assertEquals(0, lastEvent("background"));
    }

    @Test
    public void scoAndDisabledRouting() throws Exception {
        // The reply to enableSco carries the resulting sco state.
        assertTrue(control("{\"cmd\":\"enableSco\",\"enable\":true}").getBoolean("sco"));
        assertTrue(audio.isBluetoothScoOn());
        control("{\"cmd\":\"enableSco\",\"enable\":false}");
        assertFalse(audio.isBluetoothScoOn());

        // While routing is disabled, a headset broadcast records nothing, so lastEvent gives the
        // -1 default, as no headset event happened earlier in this test.
        control("{\"cmd\":\"disableAudioRouting\",\"disabled\":true}");
        headsetPlug(0);
        assertEquals(-1, lastEvent("headset"));
        control("{\"cmd\":\"disableAudioRouting\",\"disabled\":false}");
        // Once routing is enabled again, the same broadcast records 0.
        headsetPlug(0);
        assertEquals(0, lastEvent("headset"));
    }

    @Test
    public void closeUndoesEveryRegistration() throws Exception {
        Activity activity = game.get();
        // The engine is closed by hand here, and started is cleared so closeEngine does not close
        // it a second time.
        assertEquals(0, ccmini("{\"methodId\":\"close\"}").getInt("respCode"));
        started = false;

        // Each check matches a registration made at start: the headset-plug receiver, the network
        // callbacks and the headset profile proxy.
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).isEmpty());
        assertTrue(shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().isEmpty());
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).hasActiveProfileProxy(BluetoothProfile.HEADSET));
        // After close, a phone-state change no longer reaches WebRtcAudioRecord.inPhoneCall.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(WebRtcAudioRecord.inPhoneCall);
    }

    private void headsetPlug(int state) {
        game.get().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        // Idling delivers the broadcast before the caller reads status.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int lastEvent(String name) {
        // Gives -1 when the event name is missing from the events object.
        return control("status").optJSONObject("events").optInt(name, -1);
    }

    private JSONObject control(String cmd) {
        try {
            // A bare name becomes {"cmd": name}; a string that starts with "{" is passed on as a
            // full command.
            String jsonCmd = cmd.startsWith("{") ? cmd : new JSONObject().put("cmd", cmd).toString();
            JSONObject reply = ccmini(new JSONObject().put("methodId", "control").put("jsonCmd", jsonCmd).toString());
            // controlData is a JSON string nested inside result, so it is parsed a second time.
            return new JSONObject(reply.getJSONObject("result").getString("controlData"));
        } catch (Exception e) {
            // Checked exceptions become AssertionError, so callers, including lambdas passed to
            // waitFor, need not declare them.
            throw new AssertionError(e);
        }
    }

    private static JSONObject ccmini(String json) {
        try {
            return new JSONObject(ModulesManager.getInst().extendFunc("game", "ccmini", json));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean waitFor(java.util.function.BooleanSupplier condition) {
        // The deadline is 3 s of real time with a 20 ms poll. On timeout or interrupt the method
        // returns false, so the caller's assertTrue fails.
        long end = System.nanoTime() + 3_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
