/*
 * Thin static wrappers that construct a NotificationChannel and a channel-bound
 * Notification.Builder, both Android O types; DaemonUtil checks the SDK version before calling
 * them.
 */
package com.netease.ntunisdk.kas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

final class NotificationApiHelper {
    private NotificationApiHelper() {
    }

    static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    static Notification.Builder createBuilder(Context ctx, String channel) {
        return new Notification.Builder(ctx, channel);
    }
}
