/*
 * Runs a foreground service with an ongoing notification and, when DaemonUtil.isBackgroundAudioOn
 * is set, a looping audio resource while it lives. DaemonUtil starts and stops it. onCreate must
 * enter the foreground first, and only then reports readiness to DaemonUtil, whose idle timer
 * checks that flag before stopping the service. onDestroy clears the flag and releases the player,
 * the notification and the foreground state.
 */
package com.netease.ntunisdk.kas;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class DaemonService extends Service {
    private static final String TAG = "DaemonService";

    private MediaPlayer mMediaPlayer = null;
    private boolean foregroundStarted = false;


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");

        // Foreground must succeed before anything else: on failure the service stops itself and
        // returns, so it is never reported ready and no audio starts.
        if (!startMyselfAsForeground(
                DaemonUtil.NOTICE_ID,
                DaemonUtil.buildForegroundNotification(this))) {
            Log.e(TAG, "startForeground fail, fallback to a normal service which will not keep background mode alive.");
            stopSelf();
            return;
        }

        // Mark service as ready for IdleTimer
        DaemonUtil.onServiceReady();

        if (DaemonUtil.isBackgroundAudioOn) {
            try {
                // The raw resource is looked up by name at run time; MediaPlayer.create returns
                // null when it cannot create a player, which the null check below handles.
                mMediaPlayer = MediaPlayer.create(
                        getApplicationContext(),
                        getResources().getIdentifier("orbit", "raw", getPackageName()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.setLooping(true);
                mMediaPlayer.start();
            }
        }
    }


    /**
     * Any Throwable from startForeground becomes false; on success foregroundStarted keeps
     * onStartCommand from calling startForeground again.
     */
    private boolean startMyselfAsForeground(int noticeId, Notification notification) {
        try {
            startForeground(noticeId, notification);
            foregroundStarted = true;
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android O a service started with startForegroundService must call startForeground,
        // so this retries when the attempt in onCreate did not succeed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !foregroundStarted) {
            Notification notification = DaemonUtil.buildForegroundNotification(this);
            startMyselfAsForeground(DaemonUtil.NOTICE_ID, notification);
        }
        String action = intent.getAction();
        // The stop action is matched ignoring case, so "stop_self" also stops the service.
        if (action != null && action.equalsIgnoreCase(DaemonUtil.ACTION_STOP_SELF)) {
            stopSelf();
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Cancels a delayed start still queued by DaemonUtil, which would otherwise start the
        // service again after the task was removed.
        DaemonUtil.cancelPendingStart();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Mark service as destroyed for IdleTimer
        DaemonUtil.onServiceDestroyed();

        // The player is stopped, reset and released in that order, and the field is cleared so no
        // reference to a released player remains.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Removes the foreground state and its notification; the cancel below also clears any
        // notification still posted under NOTICE_ID.
        stopForeground(true);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(DaemonUtil.NOTICE_ID);
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        Log.e(TAG, "onTimeout:" + startId + ", " + fgsType);
        // Stores the time of the system's foreground time-limit callback in SharedPreferences
        // before stopping.
        DaemonUtil.writeOnTimeout(this);
        stopSelf();
    }

    /**
     * 与双参数版本行为一致：记录超时并停止服务。
     */
    @Override
    public void onTimeout(int fgsType) {
        super.onTimeout(fgsType);
        Log.e(TAG, "onTimeout:" + fgsType);
        DaemonUtil.writeOnTimeout(this);
        stopSelf();
    }
}
