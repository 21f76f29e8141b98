package com.netease.epay.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.core.SdkConfig;

import java.util.function.BooleanSupplier;

import stubs.epay.PayServer;

/** Points the payment module at a fresh payment-server stand-in and waits for its answers. */
public final class EpayTests {
    private EpayTests() {
    }

    public static void startServer() throws Exception {
        SdkConfig.serverUrl = PayServer.start();
        BaseData.getBus().sessionId = null;
    }

    /** Runs the main looper until the condition holds (the requests answer on worker threads). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
