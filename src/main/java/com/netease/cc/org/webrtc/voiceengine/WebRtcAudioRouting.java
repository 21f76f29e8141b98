/*
 * Watches Android audio and system events (wired headset plugs, Bluetooth output changes,
 * Bluetooth power-off, phone call state, default network changes and background changes) and
 * forwards each to a native instance as an (event, index) pair through nativeSendEvent. It also
 * switches the speakerphone and Bluetooth SCO to match. init() starts a dedicated looper thread,
 * and that thread registers every listener and creates the Handler that runs delayed Bluetooth
 * events. disableAudioRouting stops native forwarding and SCO changes, but speaker updates still
 * happen. dispose() first waits for that thread to end, then unregisters what it set up.
 */
package com.netease.cc.org.webrtc.voiceengine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.netease.cc.org.webrtc.Logging;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class WebRtcAudioRouting {
    public static final String TAG = "AudioRoute";
    /**
     * Event codes passed as the event argument of nativeSendEvent. Headset and Bluetooth events
     * carry ON/OFF as the index, EVENT_PHONE_CALL carries the raw TelephonyManager call state, and
     * EVENT_GO_BACKGROUND carries the state given to onBackgroundChange.
     */
    private static final int EVENT_HEADSET_PLUGIN = 1;
    private static final int EVENT_BLUETOOTH_PLUGIN = 2;
    private static final int EVENT_BLUETOOTH_SCO_CHANGED = 3;
    private static final int EVENT_PHONE_CALL = 4;
    private static final int EVENT_GO_BACKGROUND = 5;
    private static final int EVENT_SYSTEM_NETWORK = 6;
    /**
     * Index values for EVENT_SYSTEM_NETWORK: onAvailable sends NET_UNKNOWN, NET_WIFI or NET_WWAN,
     * while onLost always sends NET_UNREACH.
     */
    private static final int NET_UNKNOWN = 0;
    private static final int NET_UNREACH = 1;
    private static final int NET_WIFI = 2;
    private static final int NET_WWAN = 3;
    /**
     * Delay in milliseconds applied by sendEventDelay to every Bluetooth plug event.
     */
    private static final int BLUETOOTH_NOTIFY_DELAY = 800;
    /**
     * Read only in initInThread; when false, no telephony listener is set up, so EVENT_PHONE_CALL
     * is never sent and the track and record phone state is never set from here.
     */
    public static boolean phoneStatePermission = true;
    /**
     * Every method that needs the context checks it for null and skips its work when the context
     * has been collected.
     */
    private WeakReference<Context> mContext;
    /**
     * Opaque native handle, passed back unchanged with every nativeSendEvent call.
     */
    private long mNativeInstance;
    private final AudioManager audioManager;
    private CCHeadsetReceiver ccHeadsetReceiver;
    private BTHeadsetBroadcastReceiver mBTHeadsetReceiver;
    private BluetoothHeadset mBTHeadset;
    private BluetoothAdapter mBTAdapter;
    private BluetoothProfile.ServiceListener mBTHeadsetListener;
    /**
     * Gates nativeSendEvent and updateBtSco; flipped by disableAudioRouting.
     */
    private boolean mRoutingEnabled = true;
    /**
     * Set by enableSco. It also makes updateSpeaker treat a connected SCO headset as plugged.
     */
    private boolean mNeedSco = false;
    /**
     * Lets stopBtSco undo only a start it actually made; startBtSco does not check this flag.
     */
    private boolean mScoStarted = false;
    /**
     * These flags decide whether dispose calls unregisterReceiver; they are set even when
     * registerReceiver threw, and that later throw is caught in dispose.
     */
    private boolean mIsHeadSetRegistered = false;
    private boolean mIsBTHeadSetRegistered = false;
    private PhoneStateListener phonelistener = null;
    /**
     * Created on the routing thread in initInThread and null before that, so sendEventDelay drops
     * events that arrive earlier.
     */
    private Handler mEventHandler;
    private AudioDeviceCallback audioDeviceCallback;
    private ConnectivityManager.NetworkCallback networkCallback;
    private static final int OFF = 0;
    private static final int ON = 1;
    private AudioRoutingThread mThread;

    /**
     * Only stores state; nothing is registered until init() runs the routing thread.
     */
    WebRtcAudioRouting(Context context, long nativeInstance) {
        mNativeInstance = nativeInstance;
        mContext = new WeakReference<Context>(context);
        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * Judges connection from the current output device list, not from Bluetooth profile state. For
     * example, a listed A2DP output makes btA2DPPlugged true even while mBTHeadset is null.
     */
    private boolean getBtConnectState(int profile) {
        boolean status = false;

        if (audioManager != null) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                // A2DP matches A2DP or BLE headset outputs; HEADSET matches SCO outputs. Any other
                // profile, or no matching device, returns false.
                if (profile == BluetoothProfile.A2DP && (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET)) {
                    return true;
                } else if (profile == BluetoothProfile.HEADSET && device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return true;
                }
            }
        }

        return status;
    }

    private boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    private native void nativeSendEvent(long nativeInstance, int event, int index);

    /**
     * Hands this instance to WebRtcAudioInitializer; dispose clears it again by passing null.
     */
    private void initBackgroundListener() {
        Context context = mContext.get();
        if (context != null) {
            WebRtcAudioInitializer.getInstance(context).setRouting(this);
        }
    }

    /**
     * Creates the profile listener only once; the listener just keeps the HEADSET proxy in
     * mBTHeadset so dispose can close it. The broadcast receiver and proxy request need both the
     * BLUETOOTH permission and a default adapter, and they are skipped if the listener could not
     * be created.
     */
    private void initBluetooth() {
        Context context = mContext.get();
        if (context == null) {
            return;
        }
        if (mBTHeadsetListener != null) {
            Logging.d(TAG, "Bluetooth service Listener already been initialized");
        } else {
            try {
                mBTHeadsetListener = new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        Logging.d(TAG, "onServiceConnected " + profile + " =? headset(" + BluetoothProfile.HEADSET + ")");
                        if (profile == BluetoothProfile.HEADSET) {
                            mBTHeadset = (BluetoothHeadset) proxy;
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        Logging.d(TAG, "onServiceDisconnected " + profile + " =? headset(" + BluetoothProfile.HEADSET + ")");
                        if (profile == BluetoothProfile.HEADSET) {
                            mBTHeadset = null;
                        }
                    }
                };
            } catch (Exception e) {
                Logging.d(TAG, "initialize failed: unable to create BluetoothProfile.ServiceListener, err=" + e.getMessage());
            }
        }

        if (!hasPermission(context, android.Manifest.permission.BLUETOOTH)) {
            Logging.w(TAG, "lacks BLUETOOTH permission");
        } else {
            try {
                mBTHeadsetReceiver = new BTHeadsetBroadcastReceiver();
            } catch (Exception e) {
                Logging.d(TAG, "unable to create BluetoothHeadsetBroadcastReceiver, err:" + e.getMessage());
            }
            mBTAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBTAdapter == null || mBTHeadsetListener == null) {
                Logging.d(TAG, "initialize: failed to get bluetooth adapter!!");
            } else {
                try {
                    // The proxy arrives asynchronously in onServiceConnected, so mBTHeadset stays
                    // null until then.
                    mBTAdapter.getProfileProxy(context, mBTHeadsetListener, BluetoothProfile.HEADSET);
                } catch (Exception e) {
                    Logging.d(TAG, "mBTAdapter.getProfileProxy err:" + e.getMessage());
                }
                IntentFilter intentFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
                intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
                intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                try {
                    context.registerReceiver(mBTHeadsetReceiver, intentFilter);
                } catch (Exception e) {
                    Logging.d(TAG, "registerReceiver mBTHeadsetReceiver error: " + e);
                }
                mIsBTHeadSetRegistered = true;
            }
        }
    }

    /**
     * Bluetooth outputs are reported here rather than by the broadcast receiver. With a null
     * handler, Android delivers these callbacks on the main looper, and sendEventDelay moves the
     * work onto the routing thread. Android also reports already-connected devices at
     * registration, so a Bluetooth output present at init yields an ON event.
     */
    private void initDeviceChangeCallBack() {
        //register bt audio device informed callback
        if (audioManager != null) {
            audioDeviceCallback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    // Only the first device of each batch is checked, so a batch whose first entry
                    // is not Bluetooth sends no event.
                    if (addedDevices.length > 0) {
                        AudioDeviceInfo deviceInfo = addedDevices[0];

                        if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                                || deviceInfo.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET
                                || deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                            Logging.d(TAG, "BT Device Added: " + deviceInfo.getProductName() + ", Type: " + String.valueOf(deviceInfo.getType()));
                            sendEventDelay(EVENT_BLUETOOTH_PLUGIN, ON, BLUETOOTH_NOTIFY_DELAY);
                        }
                    }
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    if (removedDevices.length > 0) {
                        AudioDeviceInfo deviceInfo = removedDevices[0];

                        if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                                || deviceInfo.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET
                                || deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                            Logging.d(TAG, "BT Device Removed: " + deviceInfo.getProductName() + ", Type: " + String.valueOf(deviceInfo.getType()));
                            sendEventDelay(EVENT_BLUETOOTH_PLUGIN, OFF, BLUETOOTH_NOTIFY_DELAY);
                        }
                    }
                }
            };
            audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
        }
    }

    private Timer fdTimer;
    /**
     * The interval in seconds comes from online config; zero or a negative value turns logging
     * off. For example, 30 logs right away and then every 30000 ms on the Timer's own thread until
     * dispose cancels it.
     */
    private void initFdCount() {
        int fdCount = WebRtcAudioOnlineConfig.GetOnlineConfigInt("fd_count_interval",0);
        if (fdCount > 0) {
            fdTimer = new Timer();
            fdTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    printFdCount();
                }
            }, 0, fdCount * 1000);
        }
    }
    /**
     * ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug state to
     * the receiver at once, on the main thread.
     */
    private void initHeadSet() {
        if (ccHeadsetReceiver == null)
            ccHeadsetReceiver = new CCHeadsetReceiver();

        Context context = mContext.get();
        if (context != null) {
            try {
                context.registerReceiver(ccHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            } catch (Exception e) {
                Logging.d(TAG, "registerReceiver ccHeadsetReceiver error: " + e);
            }

            mIsHeadSetRegistered = true;
        }
    }

    /**
     * Runs on the routing thread before its looper starts. The Handler is made first so that
     * callbacks registered afterwards can post delayed events. updateSpeaker then sets the initial
     * route once the listeners are in place.
     */
    private void initInThread() {
        mEventHandler = new Handler();

        initHeadSet();
        initBluetooth();
        initDeviceChangeCallBack();
        if (phoneStatePermission)
            initPhoneStateListener();
        initBackgroundListener();
        initNetworkListener();
        updateSpeaker();
        initFdCount();
    }

    /**
     * Follows the system default network; callbacks come on a ConnectivityManager thread and are
     * forwarded straight away, without the handler.
     */
    private void initNetworkListener() {
        final Context context = mContext.get();
        if (context != null) {
            if (WebRtcAudioUtils.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
                try {
                    final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    connectivityManager.registerDefaultNetworkCallback(networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);
                            int net = NET_UNKNOWN;
                            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                            if (networkCapabilities != null) {
                                // Cellular is tested first, so a network reporting both cellular
                                // and Wi-Fi is sent as NET_WWAN.
                                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                    Logging.d(TAG, "network onAvailable cellular");
                                    net = NET_WWAN;
                                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                    Logging.d(TAG, "network onAvailable wifi");
                                    net = NET_WIFI;
                                } else {
                                    Logging.d(TAG, "network onAvailable other");
                                }
                            } else {
                                Logging.d(TAG, "network onAvailable");
                            }

                            sendEvent(EVENT_SYSTEM_NETWORK, net);
                        }

                        @Override
                        public void onLost(Network network) {
                            super.onLost(network);
                            // Capabilities of a lost network may be null; they only affect logging
                            // here, and the event index is always NET_UNREACH.
                            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                            if (networkCapabilities != null) {
                                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                    Logging.d(TAG, "network onLost cellular");
                                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                    Logging.d(TAG, "network onLost wifi");
                                } else {
                                    Logging.d(TAG, "network onLost other");
                                }
                            } else {
                                Logging.d(TAG, "network onLost");
                            }

                            sendEvent(EVENT_SYSTEM_NETWORK, NET_UNREACH);
                        }
                    });
                } catch (Exception e) {
                    Logging.d(TAG, "initNetworkListener addObserver error: " + e);
                }
            }
        }
    }

    /**
     * Reads the current call state before listening, so a call that is already ringing or active
     * is reported at init. Any non-idle state marks both track and record as in-call. For example,
     * ringing gives setPhoneState(true) and sendEvent(4, CALL_STATE_RINGING).
     */
    private void initPhoneStateListener() {
        Context context = mContext.get();
        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phonelistener = new PhoneStateListener() {
                @Override
                protected void finalize() throws Throwable {
                    Logging.d(TAG, "PhoneStateListener finalize");
                    super.finalize();
                }

                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    Logging.d(TAG, "onCallStateChanged " + state);
                    WebRtcAudioTrack.setPhoneState(state != TelephonyManager.CALL_STATE_IDLE);
                    WebRtcAudioRecord.setPhoneState(state != TelephonyManager.CALL_STATE_IDLE);
                    sendEvent(EVENT_PHONE_CALL, state);
                    super.onCallStateChanged(state, incomingNumber);
                }
            };
            try {
                // a call is already ringing or in progress
                int phoneState = telephonyManager.getCallState();
                if (phoneState == TelephonyManager.CALL_STATE_RINGING || phoneState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    Logging.d(TAG, "onCallStateInitialized " + phoneState);
                    WebRtcAudioTrack.setPhoneState(true);
                    WebRtcAudioRecord.setPhoneState(true);
                    sendEvent(EVENT_PHONE_CALL, phoneState);
                }
            } catch (Exception e) {
                Logging.d(TAG, "initialize phone state error " + e);
            }
            try {
                telephonyManager.listen(phonelistener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (Exception e) {
                Logging.d(TAG, "listen phone state error " + e);
            }
        }
    }

    /**
     * Counts entries of /proc/self/fd, the open file descriptors of this process; a null listing
     * logs 0.
     */
    private void printFdCount() {
        File[] files;
        int count = 0;
        try {
            files = new File("/proc/self/fd").listFiles();
            if (files != null)
                count = files.length;
            Logging.d(TAG,"fd count:"+count);
        } catch (Exception e) {
            Logging.e(TAG,"get fd count error:"+e.getMessage());
        }
    }

    private native void nativeCallStateChanged(int state);

    /**
     * Runs synchronously on the caller's thread and logs even when forwarding is disabled.
     */
    private void sendEvent(int event, int index) {
        Logging.d(TAG, "sendEvent:" + event + " arg:" + index);
        if (mRoutingEnabled)
            nativeSendEvent(mNativeInstance, event, index);
    }

    /**
     * mRoutingEnabled is checked when the runnable runs, not when it is posted. For Bluetooth
     * events updateSpeaker runs either way, so the route is refreshed even when forwarding is off.
     */
    private void sendEventDelay(final int event, final int arg, int millis) {
        Logging.d(TAG, "sendEventDelay:" + event + " arg:" + arg + " millis:" + millis);
        if (mEventHandler != null) {
            mEventHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mRoutingEnabled)
                        nativeSendEvent(mNativeInstance, event, arg);
                    if (event == EVENT_BLUETOOTH_PLUGIN) {
                        // speaker state may be changed after BT headset connected
                        updateSpeaker();
                    }
                }
            }, millis);
        }
    }

    /**
     * Does not check mScoStarted, so each enableSco(true) while routing is enabled asks for SCO
     * again.
     */
    private void startBtSco() {
        mScoStarted = true;
        Logging.d(TAG, "startBtSco");
        audioManager.setBluetoothScoOn(true);
        audioManager.startBluetoothSco();
    }

    private void stopBtSco() {
        Logging.d(TAG, "stopBtSco");
        if (mScoStarted) {
            mScoStarted = false;
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    private void updateBtSco() {

        if (!mRoutingEnabled)
            return;
        if (mNeedSco)
            startBtSco();
        else
            stopBtSco();
    }

    /**
     * For example, with nothing wired, an SCO headset listed and no A2DP output, the speaker is on
     * while mNeedSco is false and off after enableSco(true) and a later update.
     */
    private void updateSpeaker() {
        // use the speaker only when no wired or bluetooth headset is in use
        boolean plugged = wiredHeadsetPlugged() || (mNeedSco && btHeadsetPlugged()) || btA2DPPlugged();
        boolean speakerOn = !plugged;
        Logging.d(TAG, "setSpeakerOn " + speakerOn);
        try {
            audioManager.setSpeakerphoneOn(speakerOn);
        } catch (Exception e) {
            Logging.e(TAG, "setSpeakerphoneOn failed: " + e);
        }
    }

    public boolean btA2DPPlugged() {
        return getBtConnectState(BluetoothProfile.A2DP);
    }

    public boolean btHeadsetPlugged() {
        return getBtConnectState(BluetoothProfile.HEADSET);
    }

    /**
     * Affects only later calls; SCO already started stays on, and speaker switching continues.
     */
    public void disableAudioRouting(boolean disabled) {
        mRoutingEnabled = !disabled;
    }

    /**
     * Each step clears its field after undoing it, so a second dispose finds nothing to undo.
     * Receivers and listeners are only unregistered while the context is still alive.
     */
    public void dispose() {
        Logging.d(TAG, "AudioRouting dispose");
        // Waits for init to finish registering, so that all it registered is undone below.
        if (mThread != null)
            mThread.joinThread();
        if(mBTAdapter != null) {
            // The proxy is closed only if onServiceConnected delivered it.
            if (mBTHeadset != null)
                mBTAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBTHeadset);
            mBTHeadset = null;
            mBTAdapter = null;
        }
        if(mBTHeadsetListener != null) {
            mBTHeadsetListener = null;
        }
        if (audioDeviceCallback != null) {
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
            audioDeviceCallback = null;
        }
        if(fdTimer != null) {
            fdTimer.cancel();
            fdTimer = null;
        }

        Context context = mContext.get();
        if (context != null) {
            if (ccHeadsetReceiver != null && mIsHeadSetRegistered) {
                try {
                    context.unregisterReceiver(ccHeadsetReceiver);
                } catch (Exception e) {
                    Logging.d(TAG, "unable to unregisterReceiver ccHeadsetReceiver" + e.getMessage());
                }
                mIsHeadSetRegistered = false;
            }

            if (mBTHeadsetReceiver != null && mIsBTHeadSetRegistered) {
                try {
                    context.unregisterReceiver(mBTHeadsetReceiver);
                } catch (Exception e) {
                    Logging.d(TAG, "unable to unregisterReceiver mBTHeadsetReceiver" + e.getMessage());
                }
                mIsBTHeadSetRegistered = false;
            }

            WebRtcAudioInitializer.getInstance(context).setRouting(null);

            try {
                if (phonelistener != null)
                    ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(phonelistener, PhoneStateListener.LISTEN_NONE);
                if (networkCallback != null)
                    ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                Logging.d(TAG, "unable to stop phone state or network listening " + e.getMessage());
            }
            phonelistener = null;
            networkCallback = null;
        }

        ccHeadsetReceiver = null;
        mBTHeadsetReceiver = null;
    }

    /**
     * Does not refresh the speaker; the new mNeedSco takes effect at the next updateSpeaker call.
     */
    public void enableSco(boolean enable) {
        mNeedSco = enable;
        updateBtSco();
    }

    /**
     * All registration happens asynchronously on the new thread, so listeners are not yet in place
     * when this returns.
     */
    public void init() {
        mThread = new AudioRoutingThread();
        mThread.start();
    }

    /**
     * The state is forwarded unchanged as the index of EVENT_GO_BACKGROUND.
     */
    public void onBackgroundChange(int state) {
        Logging.d(TAG, "onBackgroundChange status " + state);
        sendEvent(EVENT_GO_BACKGROUND, state);
    }

    public boolean wiredHeadsetPlugged() {
        return (audioManager != null && audioManager.isWiredHeadsetOn());
    }

    /**
     * A missing state extra defaults to 0 and counts as unplugged, and values other than 0 and 1
     * are ignored. Each handled change is sent to native first and then the speaker is updated.
     */
    class CCHeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                int state = intent.getIntExtra("state", 0);
                if (state == 1) {
                    Logging.d(TAG, "EVENT_HEADSET_PLUGIN, ON");
                    sendEvent(EVENT_HEADSET_PLUGIN, ON);
                    updateSpeaker();
                } else if (state == 0) {
                    Logging.d(TAG, "EVENT_HEADSET_PLUGIN, OFF");
                    sendEvent(EVENT_HEADSET_PLUGIN, OFF);
                    updateSpeaker();
                }
            }
        }
    }

    private class AudioRoutingThread extends Thread {
        /**
         * Volatile so that joinThread, called from another thread, sees the looper once run() sets
         * it.
         */
        private volatile Looper mLooper;

        public void joinThread() {
            while (isAlive()) {
                try {
                    // quit() discards messages still queued, so Bluetooth events posted with the
                    // 800 ms delay and not yet run are lost on dispose. The loop polls every
                    // 10 ms until the thread has ended; mLooper is null until init is done.
                    if (mLooper != null)
                        mLooper.quit();
                    join(10);
                } catch (InterruptedException e) {
                }
            }
        }

        @Override
        public void run() {
            // Must come before initInThread so that the Handler created there binds to this
            // thread's looper.
            Looper.prepare();
            Logging.d(TAG, "AudioRoutingThread begin");

            initInThread();

            // Set only after init has finished, so joinThread keeps polling until registration is
            // complete and can then be undone.
            mLooper = Looper.myLooper();
            Looper.loop();
            Logging.d(TAG, "AudioRoutingThread exit");
        }
    }

    /**
     * Only a Bluetooth power-off produces an event, sent as OFF after the usual delay; SCO audio
     * updates are only logged. A missing extra reads as -99, which matches no case.
     */
    private class BTHeadsetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Headset profile connection changes are not handled here
            if (!BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // Change in the SCO audio state
                if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                    int newState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -99);
                    int oldState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -99);
                    Logging.d(TAG, "BT ACTION_SCO_AUDIO_STATE_UPDATED prev " + oldState + ", new " + newState);
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -99);
                    switch (btState) {
                        case BluetoothAdapter.STATE_OFF:
                            Logging.d(TAG, "EVENT_BLUETOOTH_PLUGIN, bluetooth turn off");
                            sendEventDelay(EVENT_BLUETOOTH_PLUGIN, OFF, BLUETOOTH_NOTIFY_DELAY);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Logging.d(TAG, "EVENT_BLUETOOTH_PLUGIN, bluetooth turn on");
                            //device connections are reported by the AudioDeviceCallback (see initDeviceChangeCallBack)
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
