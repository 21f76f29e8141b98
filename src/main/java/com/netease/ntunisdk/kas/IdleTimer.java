/*
 * A one-shot timer on a Handler: start posts a single delayed check for timeoutMs, and when that
 * fires the timer returns to IDLE and then runs the callback its user supplied. end cancels the
 * pending check, and a new start is needed to run again; starting while running restarts the
 * countdown from zero.
 */
package com.netease.ntunisdk.kas;

import android.os.Handler;
import android.util.Log;

/**
 * 闲置等待计时器
 */
class IdleTimer {
    private static final String TAG = "IdleTimer";

    enum State {IDLE, RUNNING}

    /**
     * Milliseconds; 0 means off, and start then does nothing. Package-visible so DaemonUtil can
     * read it.
     */
    long timeoutMs = 0;

    private final Handler handler;
    private State state = State.IDLE;

    private Runnable checkRunnable;

    /**
     * 闲置等待时长到时之后要运行的 runnable，由使用者指定
     */
    private Runnable onTimeoutCallback;

    IdleTimer(Handler handler) {
        this.handler = handler;
    }

    /**
     * 配置闲置等待时长，入参单位为秒
     */
    void setTimeout(long seconds) {
        if (seconds <= 0) {
            timeoutMs = 0;
            Log.i(TAG, "setTimeout: disabled (seconds=" + seconds + ")");
        } else {
            // Example: 30 seconds becomes 30000 ms; the product is a long, so large values do not
            // overflow int.
            timeoutMs = seconds * 1000;
            Log.i(TAG, "setTimeout: " + seconds + "s (" + timeoutMs + "ms)");
        }
    }

    void setOnTimeoutCallback(Runnable runnable) {
        this.onTimeoutCallback = runnable;
    }

    State getState() {
        return state;
    }

    void start() {
        if (timeoutMs <= 0) {
            Log.w(TAG, "start: ignored, timeout not configured or disabled");
            return;
        }

        // The old check is cancelled through end before a new one is posted, so at most one check
        // is pending.
        if (state == State.RUNNING) {
            Log.w(TAG, "start: already running, restarting");
            end();
        }

        state = State.RUNNING;
        Log.i(TAG, "start: timeout=" + timeoutMs / 1000 + "s");
        scheduleCheck();
    }

    /**
     * 结束闲置等待计时器。结束后必须开始（start）才能再次开始。
     */
    void end() {
        State prevState = state;
        state = State.IDLE;
        Log.i(TAG, "end: previous state=" + prevState);
        cancelScheduledCheck();
    }

    private void cancelScheduledCheck() {
        if (checkRunnable != null) {
            Log.i(TAG, "cancelScheduledCheck: remove callback");
            handler.removeCallbacks(checkRunnable);
            checkRunnable = null;
        }
    }

    private void scheduleCheck() {
        // No check is posted unless start has just set RUNNING.
        if (state != State.RUNNING) {
            return;
        }
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                triggerTimeout();
            }
        };
        handler.postDelayed(checkRunnable, timeoutMs);
    }

    private void triggerTimeout() {
        Log.w(TAG, "triggerTimeout: timeout reached after " + timeoutMs / 1000 + "s");
        // end runs before the callback, so the state is IDLE inside it and a start made there
        // begins a fresh countdown.
        end();
        if (onTimeoutCallback != null) {
            onTimeoutCallback.run();
        }
    }
}
