package com.netease.cc.voice;

import android.content.Context;

import com.netease.cc.org.webrtc.voiceengine.WebRtcAudioRecord;
import com.netease.cc.org.webrtc.voiceengine.WebRtcAudioRouting;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the CC voice engine (native code of an outside SDK, which can't be had); no voice
 * is carried. It keeps the engine's state, runs the audio routing while started (creating
 * WebRtcAudioRouting with its native instance handle, as the native engine does) and queues a
 * JSON message for each thing that happens, which GetJsonData drains. The stand-in native
 * library libccvoice (stubs/native) hands the routing's native events back to onRoutingEvent.
 * Control commands ({"cmd": ...}): "status", "enableSco" {enable}, "disableAudioRouting"
 * {disabled}; each answers with the engine's state.
 */
public class CCVoiceEngine {
    public static final int ERR_STATE = -1;
    public static final int ERR_COMMAND = -2;
    private static final String[] EVENTS = {"", "headset", "bluetooth", "sco", "phoneCall", "background", "network"};

    static {
        System.loadLibrary("ccvoice");
    }

    private static final Queue<String> messages = new ConcurrentLinkedQueue<>();
    private static final Map<String, Integer> lastEvents = new ConcurrentHashMap<>();
    private static volatile long instance; // 0 while stopped
    private static long lastInstance;
    private static WebRtcAudioRouting routing;
    private static boolean autoStart;
    private static boolean sco;
    private static boolean routingEnabled;

    public static synchronized int StartCCMini(Context context, boolean autoStart) {
        if (instance != 0) {
            return ERR_STATE;
        }
        try {
            Constructor<WebRtcAudioRouting> c = WebRtcAudioRouting.class.getDeclaredConstructor(Context.class, long.class);
            c.setAccessible(true);
            routing = c.newInstance(context, ++lastInstance);
        } catch (ReflectiveOperationException e) {
            return ERR_STATE;
        }
        lastEvents.clear();
        messages.clear(); // a fresh engine: what a closed one queued is not carried over
        CCVoiceEngine.autoStart = autoStart;
        sco = false;
        routingEnabled = true;
        instance = lastInstance;
        // first, before the routing's thread can queue its events
        post("started", "autoStart", autoStart);
        routing.init();
        return 0;
    }

    public static synchronized int CloseCCMini() {
        if (instance == 0) {
            return ERR_STATE;
        }
        instance = 0;
        routing.dispose();
        routing = null;
        post("closed", null, null);
        return 0;
    }

    public static synchronized JNIRetObject ControlMini(String jsonCmd, int context) {
        JNIRetObject ret = new JNIRetObject();
        try {
            JSONObject cmd = new JSONObject(jsonCmd);
            String name = cmd.getString("cmd");
            if (instance == 0) {
                ret.retVal = ERR_STATE;
                return ret;
            }
            if ("enableSco".equals(name)) {
                sco = cmd.getBoolean("enable");
                routing.enableSco(sco);
            } else if ("disableAudioRouting".equals(name)) {
                routingEnabled = !cmd.getBoolean("disabled");
                routing.disableAudioRouting(!routingEnabled);
            } else if (!"status".equals(name)) {
                ret.retVal = ERR_COMMAND;
                return ret;
            }
            JSONObject state = new JSONObject();
            state.put("cmd", name);
            state.put("context", context);
            state.put("autoStart", autoStart);
            state.put("sco", sco);
            state.put("routingEnabled", routingEnabled);
            state.put("wiredHeadset", routing.wiredHeadsetPlugged());
            state.put("bluetoothA2dp", routing.btA2DPPlugged());
            state.put("inPhoneCall", WebRtcAudioRecord.inPhoneCall);
            state.put("events", new JSONObject(lastEvents));
            ret.result = state.toString();
        } catch (JSONException e) {
            ret.retVal = ERR_COMMAND;
        }
        return ret;
    }

    /** The next queued message, or an empty result when none is left. */
    public static JNIRetObject GetJsonData() {
        JNIRetObject ret = new JNIRetObject();
        String message = messages.poll();
        if (message != null) {
            ret.result = message;
        }
        return ret;
    }

    /** Called by libccvoice for each WebRtcAudioRouting.nativeSendEvent. */
    static void onRoutingEvent(long nativeInstance, int event, int index) {
        if (nativeInstance != instance || event <= 0 || event >= EVENTS.length) {
            return; // an engine that is closed, or no event of the engine's
        }
        lastEvents.put(EVENTS[event], index);
        post(EVENTS[event], "index", index);
    }

    private static void post(String type, String key, Object value) {
        try {
            messages.add(new JSONObject().put("type", type).putOpt(key, value).toString());
        } catch (JSONException e) {
            // keys are never null here
        }
    }
}
