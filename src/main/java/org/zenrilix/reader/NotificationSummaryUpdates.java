/*
 * Tags a grouped notice notification with the profile, a random event id, and up to four notices'
 * sources, ids, titles, content hashes and empty summary slots. Later it rewrites that
 * notification, while it is still showing, to add a cached AI summary line for one notice. attach
 * stores these extras when the notification is built. updateSummary finds an active notification
 * listing the key, records its event id and hands off to a shared background thread. apply
 * re-reads the extras, checks every listed notice against the notice store and the keyword rules,
 * fills one summary slot and reposts silently under the same id.
 */
package org.zenrilix.reader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenrilix.notices.CachedNotice;
import org.zenrilix.notices.CampusNoticeStore;
import org.zenrilix.notices.NoticeKey;
import org.zenrilix.notices.SummaryInput;

final class NotificationSummaryUpdates {
    /**
     * These keys name parallel arrays: index i in each array describes the same notice.
     */
    static final String PROFILE = "cr_summary_profile";
    static final String EVENT = "cr_summary_event";
    static final String SOURCES = "cr_summary_sources";
    static final String IDS = "cr_summary_ids";
    static final String TITLES = "cr_summary_titles";
    static final String HASHES = "cr_summary_hashes";
    static final String SUMMARIES = "cr_summary_texts";
    /**
     * A single background thread shared by all summary updates and never shut down, so updates run
     * one after another.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private NotificationSummaryUpdates() {}

    static void attach(Notification.Builder builder, String profile,
                       List<NoticeKey> keys, List<String> titles, List<String> hashes) {
        // Only the first four keys are recorded, and titles and hashes need at least that many
        // elements. Titles are cut to 100 characters plus an ellipsis.
        int count = Math.min(4, keys.size());
        String[] sources = new String[count], ids = new String[count], postedTitles = new String[count];
        String[] postedHashes = new String[count], postedSummaries = new String[count];
        for (int i = 0; i < count; i++) {
            sources[i] = keys.get(i).source;
            ids[i] = keys.get(i).stableId;
            postedTitles[i] = shortText(titles.get(i), 100);
            postedHashes[i] = hashes.get(i);
            // Slots start empty and apply fills them one notice at a time; an empty slot means
            // that line shows only its title.
            postedSummaries[i] = "";
        }
        Bundle extras = new Bundle();
        extras.putString(PROFILE, profile);
        // A fresh id for each posting lets apply tell the notification it was meant for apart from
        // a later one reusing the same notification id.
        extras.putString(EVENT, UUID.randomUUID().toString());
        extras.putStringArray(SOURCES, sources);
        extras.putStringArray(IDS, ids);
        extras.putStringArray(TITLES, postedTitles);
        extras.putStringArray(HASHES, postedHashes);
        extras.putStringArray(SUMMARIES, postedSummaries);
        builder.addExtras(extras);
    }

    static void updateSummary(Context context, String profile, NoticeKey key) {
        // Notification.Builder.recoverBuilder, used by apply, exists only from API 24, so older
        // versions do nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        Context app = context.getApplicationContext();
        String eventId = null;
        try {
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            // The first notification listing the key wins. If none lists it, eventId stays null
            // and nothing is scheduled.
            for (StatusBarNotification notification : manager.getActiveNotifications()) {
                if (!matches(notification, profile, key, null)) continue;
                eventId = notification.getNotification().extras.getString(EVENT);
                break;
            }
        } catch (RuntimeException ignored) {
            return;
        }
        if (eventId == null) return;
        String resolvedEvent = eventId;
        WORKER.execute(() -> {
            // The cache read runs on the worker thread, and nothing happens when no cached summary
            // exists.
            AiSummaryPresentation.Cached cached =
                    AiSummaryPresentation.loadCached(app, profile, key);
            if (cached != null) apply(app, profile, key, cached, resolvedEvent);
        });
    }

    static boolean apply(Context context, String profile, NoticeKey key,
                         AiSummaryPresentation.Cached cached, String eventId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || cached == null ||
                cached.summary == null || cached.snippet.isEmpty()) return false;
        // Holds the account lock and then the keyword-rules lock through the whole check and
        // repost, so code synchronizing on either one waits until this finishes.
        synchronized (PortalAccess.ACCOUNT_LOCK) {
            synchronized (KeywordRules.LOCK) {
                // Stops if another profile is active, posting is not allowed, or the AI settings
                // revision differs from the one the summary was cached under.
                if (!profile.equals(CampusSyncEngine.currentProfile()) ||
                        !ReaderNotifications.canPost(context) ||
                        new AiSettings(context, profile).revision() != cached.settingsRevision) return false;
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager == null) return false;
                KeywordRules rules;
                // try-with-resources closes the store on every return path, including the catch.
                try (CampusNoticeStore store = new CampusNoticeStore(context, profile)) {
                    rules = KeywordRules.loadStrict(context, profile);
                    String[] sources, ids, postedTitles, postedHashes, summaries;
                    // Only the first notification matching the event is processed, because every
                    // path through the loop body returns.
                    for (StatusBarNotification candidate : manager.getActiveNotifications()) {
                        if (!matches(candidate, profile, key, eventId)) continue;
                        Notification original = candidate.getNotification();
                        Bundle extras = original.extras;
                        sources = extras.getStringArray(SOURCES);
                        ids = extras.getStringArray(IDS);
                        postedTitles = extras.getStringArray(TITLES);
                        postedHashes = extras.getStringArray(HASHES);
                        summaries = extras.getStringArray(SUMMARIES);
                        // The extras must hold five parallel arrays of 1 to 4 elements; anything
                        // else abandons the update.
                        if (sources == null || ids == null || postedTitles == null ||
                                postedHashes == null || summaries == null || ids.length < 1 ||
                                ids.length > 4 || sources.length != ids.length ||
                                postedTitles.length != ids.length || postedHashes.length != ids.length ||
                                summaries.length != ids.length) return false;
                        // Every listed notice must still exist, be unread, have a summary input
                        // whose hash equals the posted one and not be blocked by the current
                        // rules. Any failure stops the whole update, so a notification with stale
                        // content is never refreshed.
                        for (int i = 0; i < ids.length; i++) {
                            NoticeKey recordKey = CampusNoticeStore.summaryKey(sources[i], ids[i]);
                            CachedNotice record = store.find(recordKey);
                            SummaryInput input = store.summaryInput(recordKey);
                            if (record == null || record.read || input == null ||
                                    !input.contentHash.equals(postedHashes[i]) ||
                                    RecommendationEngine.blocked(record, rules)) return false;
                            // For the target notice, the cached summary must come from the same
                            // content hash and cache generation. Its snippet is then cut to 160
                            // characters.
                            if (recordKey.equals(key)) {
                                if (!input.contentHash.equals(cached.source.contentHash) ||
                                        input.cacheGeneration != cached.source.cacheGeneration) return false;
                                summaries[i] = shortText(cached.snippet, 160);
                            }
                        }
                        // On API 26 and later, a deleted channel or one set to no importance means
                        // no repost.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel channel =
                                    manager.getNotificationChannel(original.getChannelId());
                            if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
                        }
                        Notification.InboxStyle inbox = new Notification.InboxStyle();
                        // Example: titles ["A","B"] with summaries ["","x"] give the lines "A" and
                        // "B · AI：x".
                        for (int i = 0; i < ids.length; i++) inbox.addLine(postedTitles[i] +
                                (summaries[i].isEmpty() ? "" : " · AI：" + summaries[i]));
                        // The copied extras carry the updated summary array, so a later apply for
                        // another key in the same notification keeps the summaries already filled.
                        Bundle updated = new Bundle(extras);
                        updated.putStringArray(SUMMARIES, summaries);
                        updated.remove(Notification.EXTRA_TEXT);
                        // The collapsed text shows the first notice's summary if it is filled,
                        // otherwise its title. onlyAlertOnce, null sound and vibration and zero
                        // defaults keep the repost silent.
                        Notification replacement = Notification.Builder.recoverBuilder(context, original)
                                .addExtras(updated).setStyle(inbox)
                                .setContentText(summaries[0].isEmpty() ? postedTitles[0] :
                                        "AI：" + summaries[0])
                                .setOnlyAlertOnce(true).setSound(null).setVibrate(null).setDefaults(0)
                                .build();
                        // The profile is checked again just before posting, right after the
                        // replacement is built.
                        if (!profile.equals(CampusSyncEngine.currentProfile())) return false;
                        // Only replace the notification if the original is still showing.
                        for (StatusBarNotification active : manager.getActiveNotifications()) {
                            if (matches(active, profile, key, eventId)) {
                                // Reusing the candidate's id replaces the notification in place
                                // rather than adding a new one.
                                manager.notify(candidate.getId(), replacement);
                                return true;
                            }
                        }
                        return false;
                    }
                    return false;
                } catch (RuntimeException ignored) {
                    return false;
                }
            }
        }
    }

    private static boolean matches(StatusBarNotification notification, String profile,
                                   NoticeKey key, String eventId) {
        // Only the two reader notification ids are considered.
        if (notification.getId() != ReaderNotifications.NORMAL_ID &&
                notification.getId() != ReaderNotifications.PRIORITY_ID) return false;
        Bundle extras = notification.getNotification().extras;
        if (extras == null || !profile.equals(extras.getString(PROFILE))) return false;
        String event = extras.getString(EVENT);
        // A null eventId, as passed by updateSummary, accepts any event; otherwise the event must
        // match exactly.
        if (event == null || (eventId != null && !eventId.equals(event))) return false;
        String[] ids = extras.getStringArray(IDS);
        String[] sources = extras.getStringArray(SOURCES);
        if (ids == null || sources == null || ids.length > 4 || ids.length != sources.length) {
            return false;
        }
        for (int i = 0; i < ids.length; i++) {
            if (key.source.equals(sources[i]) && key.stableId.equals(ids[i])) return true;
        }
        return false;
    }

    private static String shortText(String text, int maximum) {
        // The result may be maximum + 1 characters long. For example, a 120-character title
        // becomes its first 100 characters plus "…".
        return text.length() > maximum ? text.substring(0, maximum) + "…" : text;
    }
}
