/*
 * Shared helpers for the epay tests. startServer points SdkConfig.serverUrl at a new PayServer and
 * clears the session. signIn builds on that with a device id, a session and the server's public
 * key. await and next pump the main looper until answers arrive from worker threads. Tests call
 * startServer or signIn first, because the other helpers assume the SDK is talking to PayServer.
 */
package com.netease.epay.sdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.core.SdkConfig;
import com.netease.epay.sdk.controller.ControllerResult;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.epay.PayServer;

/** Points the payment module at a fresh payment-server stand-in and waits for its answers. */
public final class EpayTests {
    private EpayTests() {
    }

    public static void startServer() throws Exception {
        SdkConfig.serverUrl = PayServer.start();
        // The session is cleared so one from an earlier test does not carry over to the new
        // server.
        BaseData.getBus().sessionId = null;
    }

    /** A fresh server and a session of a new account (with no phone: a test that needs one sets it). */
    public static PayServer.Account signIn() throws Exception {
        startServer();
        PayServer.Account account = new PayServer.Account();
        // The same device id is passed to newSession below, so the session belongs to the device
        // the SDK reports.
        BaseData.getBus().deviceId = "device-1";
        BaseData.getBus().sessionId = PayServer.state().newSession("device-1", account).id;
        BaseData.setPK(PayServer.state().publicKey());
        return account;
    }

    /** Runs the main looper, its clock 10 ms a step, until the condition holds (the requests answer on worker threads). */
    public static void await(BooleanSupplier condition) {
        // The limit is 10 s of wall time. Each round moves the looper clock 10 ms and then sleeps
        // 10 ms, so worker threads can post their results. The condition is checked only after
        // idling, so even one that is already true costs one step.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop.
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked so await need not declare it.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The activity that the next startActivity asks for, created and shown. */
    public static <T extends Activity> T next(Class<T> type) {
        // peek waits without taking the intent; getNextStartedActivity then removes it, so the
        // next call sees the following start.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A start of any other activity fails here instead of building the wrong one.
        assertTrue("no start of " + type.getSimpleName(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static Activity game() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Keeps the last result that a route's caller gets. */
    public static final class Result {
        /**
         * Stays null until the first result arrives, so code() gives null before then.
         */
        public ControllerResult last;

        public void set(ControllerResult r) {
            last = r;
        }

        public String code() {
            return last != null ? last.code : null;
        }
    }
}
