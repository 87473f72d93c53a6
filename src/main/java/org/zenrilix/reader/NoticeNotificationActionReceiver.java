/*
 * Handles the read and later actions from notice notifications. After checking the extras, it
 * takes the account and keyword locks, opens the profile's notice store and finds the notice by
 * source and id. It then sets the read or later flag and cancels the notification. The
 * current-profile check is repeated before locking, inside the locks, after loading, and before
 * cancelling, so a profile switch in between stops the work.
 */
package org.zenrilix.reader;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.zenrilix.notices.CachedNotice;
import org.zenrilix.notices.CampusNoticeStore;
import org.zenrilix.notices.NoticeKey;

public final class NoticeNotificationActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String profile = intent.getStringExtra("profile"), source = intent.getStringExtra("source"), id = intent.getStringExtra("id");
        String operation = intent.getStringExtra("operation");
        // Rejects a source over 512 characters, an id over 8192, and any operation other than read
        // or later.
        if (!NotificationHistory.validProfile(profile) || !profile.equals(CampusSyncEngine.currentProfile()) || source == null || id == null
                || source.length() > 512 || id.length() > 8192
                || (!"read".equals(operation) && !"later".equals(operation))) return;
        // Hold the account and keyword locks while updating local notice state.
        synchronized (PortalAccess.ACCOUNT_LOCK) {
            synchronized (KeywordRules.LOCK) {
                if (!profile.equals(CampusSyncEngine.currentProfile())) return;
                // try-with-resources closes the store on every return and on a thrown exception.
                try (CampusNoticeStore store = new CampusNoticeStore(context, profile)) {
                    NoticeKey key = CampusNoticeStore.summaryKey(source, id);
                    CachedNotice cached = store.find(key);
                    KeywordRules rules = KeywordRules.loadStrict(context, profile);
                    // A notice missing from the store or blocked by the keyword rules keeps its
                    // flags unchanged.
                    if (cached == null || RecommendationEngine.blocked(cached, rules) || !profile.equals(CampusSyncEngine.currentProfile())) return;
                    if ("read".equals(operation)) store.setRead(key, true);
                    else store.setLater(key, true);
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The id defaults to 0 when the extra is absent, and only the two known
                    // notification ids are ever cancelled.
                    int notificationId = intent.getIntExtra("notificationId", 0);
                    if (profile.equals(CampusSyncEngine.currentProfile()) && manager != null
                            && (notificationId == ReaderNotifications.NORMAL_ID || notificationId == ReaderNotifications.PRIORITY_ID)) {
                        manager.cancel(notificationId);
                    }
                } catch (RuntimeException e) {
                    // A RuntimeException from the store or the rules is logged without details and
                    // not rethrown.
                    Log.w("CampusNotify", "Notification action unavailable");
                }
            }
        }
    }
}
