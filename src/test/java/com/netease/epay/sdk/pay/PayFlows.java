package com.netease.epay.sdk.pay;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.core.SdkConfig;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import stubs.epay.PayServer;

/** What the pay tests share: a fresh stand-in with a signed-in device, and waiting for answers. */
public final class PayFlows {
    private PayFlows() {
    }

    /** A fresh payment server with one account whose session the SDK uses. */
    public static PayServer.Account signedIn() throws Exception {
        SdkConfig.serverUrl = PayServer.start();
        PayServer.Account account = new PayServer.Account();
        BaseData.getBus().deviceId = "device-1";
        BaseData.getBus().sessionId = PayServer.state().newSession("device-1", account).id;
        return account;
    }

    /** Runs the main looper until the condition holds (the answers of the server arrive on it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Creates the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
