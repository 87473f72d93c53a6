package org.zenrilix.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NoticeReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // Alarms do not survive a reboot: the stored reminders are registered again.
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) { NoticeReminders.restore(context); return; }
        if (intent == null || !NoticeReminders.ACTION.equals(intent.getAction()) || intent.getData() == null) return;
        // goAsync keeps the broadcast alive off the main thread; finally ensures finish runs even
        // if deliver throws.
        PendingResult result = goAsync();
        Context appContext = context.getApplicationContext();
        // The reminder id is the data URI's last path segment and may be null.
        String id = intent.getData().getLastPathSegment();
        Thread delivery = new Thread(() -> {
            try { NoticeReminders.deliver(appContext, id); }
            finally { result.finish(); }
        }, "notice-reminder");
        delivery.start();
    }
}
