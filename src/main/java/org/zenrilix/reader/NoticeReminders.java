/*
 * Schedules, restores and delivers per-profile reminders for cached campus notices. Each reminder
 * is a JSON entry in private preferences, keyed by a hash of profile and notice key, with a
 * matching exact alarm. The alarm's broadcast is handled elsewhere and leads to deliver, which
 * consumes the entry and posts a notification only if the profile, the notice and the keyword
 * rules still allow it. Stored entries and alarms are only changed while LOCK is held.
 */
package org.zenrilix.reader;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;

import org.zenrilix.notices.CachedNotice;
import org.zenrilix.notices.CampusNoticeStore;
import org.zenrilix.notices.NoticeKey;
import org.json.JSONException;
import org.json.JSONObject;

final class NoticeReminders {
    static final String ACTION = "org.zenrilix.reader.NOTICE_REMINDER";
    static final String EXTRA_ID = "reminder_id";
    static final String EXTRA_SOURCE = "reminder_source";
    private static final Object LOCK = new Object();
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("notice-reminders", Context.MODE_PRIVATE);
    }
    // Stable hex id of a reminder, derived from the profile and the notice key.
    static String identity(String profile, NoticeKey key) {
        try {
            // The NUL separators keep distinct field splits from hashing the same text; the
            // 32-byte digest becomes 64 lowercase hex chars, the exact form restore and deliver
            // accept as an id.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((profile + '\0' + key.source + '\0' + key.stableId).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte value : hash) out.append(String.format(Locale.ROOT, "%02x", value & 255));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    private static PendingIntent pending(Context context, String id) {
        // Every reminder uses request code 0, but the data URI carries the id, so each id gets its
        // own PendingIntent and rescheduling the same id replaces its alarm through
        // FLAG_UPDATE_CURRENT.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, NoticeReminderReceiver.class)
                .setAction(ACTION)
                .setData(Uri.parse("campus-reminder://notice/" + id)),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * Returns true only when the entry is stored and its alarm is registered; any rejection or
     * failure returns false.
     */
    static boolean schedule(Context context, String profile, NoticeKey key, long when) {
        if (!profile.equals(PortalAccess.currentProfile(context))) return false;
        long now = System.currentTimeMillis();
        // The time must be in the future and at most 366 days ahead, so a time 367 days out is
        // refused.
        if (when <= now || when - now > 366L * 24 * 60 * 60 * 1000) return false;
        synchronized (LOCK) {
            try (CampusNoticeStore store = new CampusNoticeStore(context, profile)) {
                if (store.find(key) == null) return false;
                SharedPreferences p = prefs(context);
                String id = identity(profile, key);
                // At most 50 reminders across all profiles, but an id already stored may still be
                // rescheduled at the cap.
                if (!p.contains(id) && p.getAll().size() >= 50) return false;
                String entry = new JSONObject().put("profile", profile).put("source", key.source)
                        .put("id", key.stableId).put("when", when).toString();
                // commit is synchronous, so the entry exists before the alarm can fire; a failed
                // alarm registration removes it again so that stored entries and alarms stay in
                // step.
                if (!p.edit().putString(id, entry).commit()) return false;
                if (!register(context, id, when)) { p.edit().remove(id).commit(); return false; }
                return true;
            } catch (RuntimeException | JSONException ignored) { return false; }
        }
    }
    private static boolean register(Context context, String id, long when) {
        try {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager == null) return false;
            // RTC_WAKEUP with allow-while-idle lets the alarm wake the device and fire in Doze,
            // possibly somewhat late.
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending(context, id));
            return true;
        } catch (RuntimeException ignored) { return false; }
    }
    /**
     * Re-registers an alarm for every stored entry and deletes entries that are malformed or long
     * overdue.
     */
    static void restore(Context context) {
        synchronized (LOCK) {
            for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
                try {
                    if (!(entry.getValue() instanceof String) || !entry.getKey().matches("[a-f0-9]{64}")) throw new JSONException("Invalid reminder");
                    long when = new JSONObject((String) entry.getValue()).getLong("when");
                    // Entries more than a day past due are dropped; a reminder due two hours ago
                    // is registered one second from now instead, so it still fires once.
                    if (when < System.currentTimeMillis() - 24 * 60 * 60 * 1000) { prefs(context).edit().remove(entry.getKey()).apply(); continue; }
                    register(context, entry.getKey(), Math.max(when, System.currentTimeMillis() + 1000));
                } catch (RuntimeException | JSONException ignored) { prefs(context).edit().remove(entry.getKey()).apply(); }
            }
        }
    }
    static void deliver(Context context, String id) {
        if (id == null || !id.matches("[a-f0-9]{64}")) return;
        // Takes the account, rules and reminder locks in this fixed order; other code holding more
        // than one of them must use the same order to avoid deadlock.
        synchronized (PortalAccess.ACCOUNT_LOCK) {
        synchronized (KeywordRules.LOCK) {
            synchronized (LOCK) {
                String entry = prefs(context).getString(id, null);
                if (entry == null) return;
                try {
                    JSONObject value = new JSONObject(entry);
                    String profile = value.getString("profile");
                    NoticeKey key = CampusNoticeStore.summaryKey(value.getString("source"), value.getString("id"));
                    // Recomputing the hash from the stored fields rejects entries that don't match
                    // their key; an alarm firing more than two seconds early leaves the entry for
                    // later.
                    if (!identity(profile, key).equals(id) || value.getLong("when") > System.currentTimeMillis() + 2000) return;
                    // The reminder is consumed before posting so it fires at most once.
                    if (!prefs(context).edit().remove(id).commit() || !profile.equals(PortalAccess.currentProfile(context))
                            || !ReaderNotifications.canPost(context)) return;
                    try (CampusNoticeStore store = new CampusNoticeStore(context, profile)) {
                        CachedNotice notice = store.find(key);
                        if (notice == null) return;
                        KeywordRules rules = KeywordRules.loadStrict(context, profile);
                        // Rules that fail to load stop the notification, as does a notice the
                        // rules block, and either way the reminder is already consumed.
                        if (rules.loadFailed || RecommendationEngine.blocked(notice, rules)) return;
                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (manager == null) return;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Creating a channel that already exists leaves the user's settings
                            // for it in place, so this is repeated on every delivery.
                            NotificationChannel channel = new NotificationChannel("notice_time_reminders", "我设置的时间提醒", NotificationManager.IMPORTANCE_DEFAULT);
                            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                            manager.createNotificationChannel(channel);
                        }
                        Intent open = new Intent(context, ReaderActivity.class)
                                .setData(Uri.parse("campus-reminder://open/" + id))
                                .putExtra("campus_profile", profile).putExtra(EXTRA_SOURCE, key.source).putExtra(EXTRA_ID, key.stableId);
                        // The hash code as request code and the id in the data URI keep each
                        // reminder's open intent separate.
                        PendingIntent target = PendingIntent.getActivity(context, id.hashCode(), open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                ? new Notification.Builder(context, "notice_time_reminders") : new Notification.Builder(context);
                        // The profile is checked again just before posting; the id as tag lets
                        // each reminder have its own notification under the shared number.
                        if (profile.equals(PortalAccess.currentProfile(context))) manager.notify(id, 47080,
                                builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(notice.content.title)
                                        .setContentText("你设置的通知时间提醒").setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true)
                                        .setContentIntent(target).build());
                    }
                } catch (RuntimeException | JSONException ignored) { prefs(context).edit().remove(id).apply(); }
            }
        }
        }
    }
    /**
     * Holds only static members, so it is never instantiated.
     */
    private NoticeReminders() {}
}
