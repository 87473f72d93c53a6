package org.zenrilix.reader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Static wrappers that call platform APIs directly. The Notification.Builder and
 * NotificationChannel constructors and the flags form of registerReceiver exist only from API 26,
 * so callers must run on that level or later.
 */
public final class Api26Calls {
    public static /* synthetic */ Notification.Builder m(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* bridge */ /* synthetic */ Intent m(AiSummaryActivity aiSummaryActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return aiSummaryActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* bridge */ /* synthetic */ Intent m(ReaderActivity readerActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return readerActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static void m() {}

    public static void m$1() {}
}
