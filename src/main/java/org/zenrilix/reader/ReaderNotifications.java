/*
 * Turns the result of a background refresh into Android notifications. publishResult takes
 * PortalAccess.ACCOUNT_LOCK and then KeywordRules.LOCK, and drops the result if the account
 * changed meanwhile. It then either posts a portal-session reminder or sorts the inserted notices
 * into a priority group and a normal group. remindSession posts the reminder once per profile,
 * until a successful or partial refresh clears the mark. post shows each group as one grouped
 * notification under a fixed id, so a new posting replaces the previous one of that group.
 */
package org.zenrilix.reader;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.zenrilix.notices.CachedNotice;
import org.zenrilix.notices.CampusNoticeStore;
import org.zenrilix.notices.NoticeKey;
import org.zenrilix.notices.SummaryInput;

/**
 * New-item, priority and portal-session notifications of background refreshes. Each posting is
 * recorded in NotificationHistory and, for notices, in the delivery ledger, so a notice alerts once.
 */
final class ReaderNotifications {
    /**
     * The fixed ids double as PendingIntent request codes in open, and action derives the button
     * codes from them.
     */
    static final int NORMAL_ID = 47062;
    static final int SESSION_ID = 47063;
    static final int PRIORITY_ID = 47065;
    /**
     * On API 26+ these ids name the channels, so channel settings a user changed stay tied to
     * these exact strings.
     */
    private static final String NORMAL = "notice_new";
    private static final String PRIORITY = "notice_priority";
    private static final String SESSION = "portal_session";

    private ReaderNotifications() {}

    /** Creates the channels and registers stored reminders again. */
    static void initialize(Context context) {
        NotificationManager manager = manager(context);
        // Channels exist only from API 26 (O); older builders in builder() are created without a
        // channel.
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(channel(NORMAL, "新通知", NotificationManager.IMPORTANCE_DEFAULT));
            manager.createNotificationChannel(channel(PRIORITY, "重点关注", NotificationManager.IMPORTANCE_HIGH));
            manager.createNotificationChannel(channel(SESSION, "门户登录提醒", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NoticeReminders.restore(context);
    }

    /**
     * All four gates must hold: the app's own setting, the runtime permission, a manager, and the
     * system-wide switch. The state of each channel is not checked here; publishNew checks it per
     * channel.
     */
    static boolean canPost(Context context) {
        NotificationManager manager = manager(context);
        return new ReaderPreferences(context).isNotificationsEnabled() && permitted(context)
                && manager != null && manager.areNotificationsEnabled();
    }

    /** Removes every notification of this app's notices, e.g. when the account changes. */
    static void clearAll(Context context) {
        NotificationManager manager = manager(context);
        if (manager == null) return;
        manager.cancel(SESSION_ID);
        clearNewItems(context);
    }

    /** Removes the new-item notifications; takes no lock, as callers hold KeywordRules.LOCK. */
    static void clearNewItems(Context context) {
        NotificationManager manager = manager(context);
        if (manager == null) return;
        manager.cancel(NORMAL_ID);
        manager.cancel(PRIORITY_ID);
    }

    /** Posts a test notification; false when notifications can't be posted. */
    static boolean postTest(Context context) {
        // Runs initialize first so that the NORMAL channel exists before notify. Any
        // RuntimeException thrown by notify turns into false.
        initialize(context);
        if (!canPost(context)) return false;
        try {
            manager(context).notify(NORMAL_ID, builder(context, NORMAL).setContentTitle("通知测试")
                    .setContentText("新通知将这样提醒你。").setAutoCancel(true).build());
            return true;
        } catch (RuntimeException failed) {
            return false;
        }
    }

    static void updateSummary(Context context, String profile, NoticeKey key) {
        NotificationSummaryUpdates.updateSummary(context, profile, key);
    }

    /** Turns a background refresh result into notifications. Runs on a worker thread. */
    static void publishResult(Context context, CampusSyncEngine.Result result) {
        String profile = result.profile;
        // Invalid profiles and the "local" profile never cause a notification, and they are
        // returned before any locking.
        if (!NotificationHistory.validProfile(profile) || "local".equals(profile)) return;
        initialize(context);
        ReaderPreferences preferences = new ReaderPreferences(context);
        // The locks are always taken in this order: ACCOUNT_LOCK, then KeywordRules.LOCK. Other
        // code that holds both must use the same order so that the two cannot deadlock.
        synchronized (PortalAccess.ACCOUNT_LOCK) {
            synchronized (KeywordRules.LOCK) {
                // Checked again inside the locks, so a result for an account that was switched
                // away during the refresh is dropped.
                if (!profile.equals(CampusSyncEngine.currentProfile())) return;
                if (result.status == CampusSyncEngine.Status.PORTAL_LOGIN_REQUIRED) {
                    // Returning here means any keys inserted by this result are not announced.
                    remindSession(context, preferences, profile);
                    return;
                }
                if (result.status == CampusSyncEngine.Status.SUCCESS || result.status == CampusSyncEngine.Status.PARTIAL) {
                    // Clearing the mark lets the next expiry remind again. The same "session:"
                    // owner string is built in remindSession.
                    preferences.clearReminder("session:" + profile);
                    NotificationManager manager = manager(context);
                    if (manager != null) manager.cancel(SESSION_ID);
                }
                if (!result.insertedKeys.isEmpty()) publishNew(context, preferences, profile, result.insertedKeys);
            }
        }
    }

    private static void remindSession(Context context, ReaderPreferences preferences, String profile) {
        String owner = "session:" + profile;
        if (preferences.hasReminder(owner)) {
            NotificationHistory.record(context, profile, NotificationHistory.Reason.SESSION_ALREADY_REMINDED, null, null, null, "session");
            return;
        }
        // When posting is impossible, this returns without a history entry and without marking, so
        // the next expiry tries again.
        if (!canPost(context)) return;
        try {
            manager(context).notify(SESSION_ID, builder(context, SESSION).setContentTitle("信息门户登录已过期")
                    .setContentText("重新登录信息门户后即可继续更新通知。").setAutoCancel(true)
                    .setContentIntent(open(context, profile, false, SESSION_ID)).build());
            // The mark is set only after notify succeeded, so a failed post is attempted again on
            // the next expiry.
            preferences.markReminder(owner);
            NotificationHistory.record(context, profile, NotificationHistory.Reason.SESSION_SUBMITTED, null, null, null, "session");
        } catch (RuntimeException failed) {
            NotificationHistory.record(context, profile, NotificationHistory.Reason.POST_FAILED, null, null, null, "session");
        }
    }

    private static void publishNew(Context context, ReaderPreferences preferences, String profile, List<NoticeKey> keys) {
        KeywordRules rules = KeywordRules.loadStrict(context, profile);
        // If the rules can't be loaded, no notice of this refresh is posted or recorded one by
        // one; one RULES_ERROR entry stands for all of them.
        if (rules.loadFailed) {
            NotificationHistory.record(context, profile, NotificationHistory.Reason.RULES_ERROR, null, rules, null, null);
            return;
        }
        NotificationManager manager = manager(context);
        List<CachedNotice> normal = new ArrayList<>(), priority = new ArrayList<>();
        List<String> words = new ArrayList<>();
        try (CampusNoticeStore store = new CampusNoticeStore(context, profile)) {
            // A first fill of an empty cache is not announced notice by notice.
            if (store.stats().totalEntries <= keys.size()) {
                // Example: 5 inserted keys in a store of 5 entries gives 5 <= 5, so nothing is
                // posted and none of the keys enters the delivery ledger. With 6 entries, the keys
                // are checked one by one.
                NotificationHistory.record(context, profile, NotificationHistory.Reason.INITIAL_SYNC, null, rules, null, null);
                return;
            }
            for (NoticeKey key : keys) {
                CachedNotice notice = store.find(key);
                // An empty word puts the notice on the normal channel. A notice missing from the
                // store gets "" and is then suppressed, because notice != null is false.
                String word = notice == null ? "" : RecommendationEngine.priorityReason(context, profile, notice, rules);
                String channel = word.isEmpty() ? NORMAL : PRIORITY;
                // The current profile is checked again here for each notice. Any non-null reason
                // means the notice is recorded rather than posted.
                NotificationHistory.Reason suppressed = NotificationDecision.suppressed(
                        profile.equals(CampusSyncEngine.currentProfile()), notice != null,
                        notice != null && notice.read, notice != null && RecommendationEngine.blocked(notice, rules),
                        preferences.isNotificationsEnabled(), permitted(context),
                        manager != null && manager.areNotificationsEnabled(), channelEnabled(manager, channel));
                // The ledger is consulted only after every other gate passed, so a notice blocked
                // for another reason keeps that reason in the history.
                if (suppressed == null && NotificationDeliveryLedger.contains(context, profile, key))
                    suppressed = NotificationHistory.Reason.ALREADY_DELIVERED;
                if (suppressed != null) {
                    NotificationHistory.record(context, profile, suppressed, key, rules, word.isEmpty() ? null : word, null);
                } else if (word.isEmpty()) {
                    normal.add(notice);
                } else {
                    priority.add(notice);
                    // words runs parallel to priority by index; post reads words.get(i) for the
                    // i-th key.
                    words.add(word);
                }
            }
            // Priority is posted before normal. Each call posts at most one notification.
            post(context, store, profile, rules, priority, words, true);
            post(context, store, profile, rules, normal, null, false);
        }
    }

    private static void post(Context context, CampusNoticeStore store, String profile, KeywordRules rules,
                             List<CachedNotice> notices, List<String> words, boolean important) {
        // An empty group posts and records nothing, and any earlier notification under that id
        // stays on screen.
        if (notices.isEmpty()) return;
        int id = important ? PRIORITY_ID : NORMAL_ID;
        String channel = important ? PRIORITY : NORMAL;
        String historyChannel = important ? "priority" : "normal";
        List<NoticeKey> keys = new ArrayList<>();
        List<String> titles = new ArrayList<>(), hashes = new ArrayList<>();
        Notification.InboxStyle inbox = new Notification.InboxStyle();
        for (CachedNotice notice : notices) {
            keys.add(notice.content.key);
            titles.add(notice.content.title);
            SummaryInput input = store.summaryInput(notice.content.key);
            // A notice without summary input still gets an entry, "", so that hashes stays the
            // same length as keys and titles.
            hashes.add(input == null ? "" : input.contentHash);
            inbox.addLine(notice.content.title);
        }
        // The count covers the whole group, e.g. three priority notices give "重点关注 3 条". The text
        // line shows only the first title; the inbox lines list all of them.
        String title = (important ? "重点关注 " : "新通知 ") + notices.size() + " 条";
        Notification.Builder builder = builder(context, channel).setContentTitle(title)
                .setContentText(notices.get(0).content.title).setStyle(inbox).setNumber(notices.size())
                .setAutoCancel(true).setContentIntent(open(context, profile, important, id));
        // The read and later buttons act on a single key, so they are added only when the group
        // holds exactly one notice.
        if (notices.size() == 1) {
            builder.addAction(new Notification.Action.Builder(null, "标记已读",
                    action(context, profile, keys.get(0), "read", id)).build());
            builder.addAction(new Notification.Action.Builder(null, "稍后读",
                    action(context, profile, keys.get(0), "later", id)).build());
        }
        NotificationSummaryUpdates.attach(builder, profile, keys, titles, hashes);
        try {
            manager(context).notify(id, builder.build());
        } catch (RuntimeException failed) {
            // On failure, every key of the group is recorded as POST_FAILED and none of them is
            // marked in the ledger.
            for (int i = 0; i < keys.size(); i++)
                NotificationHistory.record(context, profile, NotificationHistory.Reason.POST_FAILED, keys.get(i), rules, null, historyChannel);
            return;
        }
        // The ledger is marked only after notify returned, so ALREADY_DELIVERED applies only to
        // notices that were actually posted.
        NotificationDeliveryLedger.mark(context, profile, keys);
        for (int i = 0; i < keys.size(); i++) {
            NotificationHistory.record(context, profile, important ? NotificationHistory.Reason.PRIORITY_SUBMITTED
                    : NotificationHistory.Reason.NORMAL_SUBMITTED, keys.get(i), rules,
                    important ? words.get(i) : null, historyChannel);
        }
    }

    private static PendingIntent open(Context context, String profile, boolean priority, int id) {
        // campus_unread is false only for the session reminder, whose id is SESSION_ID.
        Intent intent = new Intent(context, ReaderActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("campus_profile", profile)
                .putExtra("campus_unread", id != SESSION_ID)
                .putExtra("campus_priority", priority);
        // Using the notification id as the request code keeps the three content intents apart.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same code.
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent action(Context context, String profile, NoticeKey key, String operation, int id) {
        Intent intent = new Intent(context, NoticeNotificationActionReceiver.class)
                .setAction("org.zenrilix.reader.NOTICE_" + operation.toUpperCase(Locale.ROOT))
                .putExtra("profile", profile).putExtra("source", key.source).putExtra("id", key.stableId)
                .putExtra("operation", operation).putExtra("notificationId", id);
        // Read uses id*2 and later uses id*2+1. For example, NORMAL_ID gives 94124/94125 and
        // PRIORITY_ID gives 94130/94131, so no two buttons overwrite each other's extras.
        return PendingIntent.getBroadcast(context, id * 2 + ("read".equals(operation) ? 0 : 1), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static Notification.Builder builder(Context context, String channel) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channel) : new Notification.Builder(context);
        // VISIBILITY_PRIVATE hides the notice titles on a secure lock screen.
        return builder.setSmallIcon(R.drawable.ic_launcher).setVisibility(Notification.VISIBILITY_PRIVATE);
    }

    private static NotificationChannel channel(String id, String name, int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        return channel;
    }

    private static boolean channelEnabled(NotificationManager manager, String id) {
        // Before API 26 there are no channels, so a channel counts as enabled whenever a manager
        // exists. A null manager always gives false.
        if (manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return manager != null;
        NotificationChannel channel = manager.getNotificationChannel(id);
        // A channel that was deleted, or blocked by the user (IMPORTANCE_NONE), counts as
        // disabled.
        return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    private static boolean permitted(Context context) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on earlier
        // versions it is treated as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
