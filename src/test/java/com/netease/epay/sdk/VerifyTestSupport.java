package com.netease.epay.sdk;

import static org.junit.Assert.assertTrue;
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

/** The payment stand-in with one signed-in account, and waiting for its answers. */
public final class VerifyTestSupport {
    private VerifyTestSupport() {
    }

    /** A fresh server and a session of a new account with phone 13800001111. */
    public static PayServer.Account signIn() throws Exception {
        SdkConfig.serverUrl = PayServer.start();
        PayServer.Account account = new PayServer.Account();
        account.phone = "13800001111";
        PayServer.Session session = PayServer.state().newSession("device-1", account);
        BaseData.getBus().sessionId = session.id;
        BaseData.getBus().deviceId = "device-1";
        BaseData.setPK(PayServer.state().publicKey());
        return account;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The activity that the next startActivity asks for, created and shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> type) throws InterruptedException {
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no start of " + type.getSimpleName(), intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static Activity game() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Keeps the last result that a route's caller gets. */
    public static final class Result {
        public ControllerResult last;

        public void set(ControllerResult r) {
            last = r;
        }

        public String code() {
            return last != null ? last.code : null;
        }
    }
}
