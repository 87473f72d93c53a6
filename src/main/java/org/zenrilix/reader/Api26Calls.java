/*
 * Static pass-through wrappers for the Notification.Builder and NotificationChannel constructors
 * that take a channel, and for registerReceiver with a flags argument on the two reader
 * activities.
 */
package org.zenrilix.reader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class Api26Calls {
    public static Notification.Builder notificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel notificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Both registerReceiver overloads pass the flags unchanged and return whatever the platform
     * returns, which is the sticky Intent matching the filter or null.
     */
    public static Intent registerReceiver(AiSummaryActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(ReaderActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static void noOp() {}

    public static void otherNoOp() {}
}
