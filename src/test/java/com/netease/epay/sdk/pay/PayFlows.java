package com.netease.epay.sdk.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.core.SdkConfig;

import org.robolectric.Robolectric;

import stubs.epay.PayServer;

/** What the pay tests share: a fresh stand-in with a signed-in device, and the page a page starts. */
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

    /** Creates the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
