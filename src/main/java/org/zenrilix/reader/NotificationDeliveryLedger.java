/*
 * Keeps a per-profile record of which notices have had notifications, so they can be checked
 * later. Receipts are stored as a JSON array of hashed id and time under the profile's preference
 * key. All reads and writes hold KeywordRules.LOCK. The ledger keeps at most 400 receipts, none
 * older than 14 days. A malformed ledger throws instead of reading as empty, so callers cannot
 * take a lost record for "not yet delivered".
 */
package org.zenrilix.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zenrilix.notices.NoticeKey;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NotificationDeliveryLedger {
    private static final int MAX = 400;
    private static final long AGE = 14L * 24 * 60 * 60 * 1000;
    /**
     * read rejects any stored id that is not 64 lowercase hex chars, so the digest must keep that
     * form.
     */
    private static String hash(NoticeKey key) {
        return NotificationHistory.digest(key.source + '\0' + key.stableId);
    }
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("notification-delivery", Context.MODE_PRIVATE);
    }
    static boolean contains(Context context, String profile, NoticeKey key) {
        synchronized (KeywordRules.LOCK) { return read(context, profile).containsKey(hash(key)); }
    }
    static boolean mark(Context context, String profile, List<NoticeKey> keys) {
        synchronized (KeywordRules.LOCK) {
            LinkedHashMap<String, Long> delivered = read(context, profile);
            long now = System.currentTimeMillis();
            for (NoticeKey key : keys) {
                // Re-insert so the entry moves to the end of the insertion order.
                String id = hash(key); delivered.remove(id); delivered.put(id, now);
            }
            while (delivered.size() > MAX) delivered.remove(delivered.keySet().iterator().next());
            try {
                JSONArray array = new JSONArray();
                for (Map.Entry<String, Long> entry : delivered.entrySet()) {
                    array.put(new JSONObject().put("id", entry.getKey()).put("time", entry.getValue()));
                }
                // Returns whether the synchronous write succeeded.
                return prefs(context).edit().putString(PreferenceProfile.key(profile), array.toString()).commit();
            } catch (JSONException e) { throw new IllegalStateException(e); }
        }
    }
    private static LinkedHashMap<String, Long> read(Context context, String profile) {
        LinkedHashMap<String, Long> result = new LinkedHashMap<>();
        String raw = prefs(context).getString(PreferenceProfile.key(profile), "[]");
        try {
            // The size limits bound parsing work on corrupt or inflated data, and either limit
            // being broken fails the whole read.
            if (raw.length() > 65_536) throw new JSONException("Oversized ledger");
            JSONArray array = new JSONArray(raw);
            if (array.length() > MAX) throw new JSONException("Too many receipts");
            long now = System.currentTimeMillis();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String id = item.getString("id");
                long time = item.getLong("time");
                if (!id.matches("[a-f0-9]{64}")) throw new JSONException("Invalid receipt");
                // Receipts with future times or older than 14 days are skipped without error; they
                // disappear on the next mark. The max with 0 keeps the lower bound from going
                // negative.
                if (time <= now && time >= Math.max(0, now - AGE)) result.put(id, time);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Delivery ledger unavailable", e);
        }
        return result;
    }
    private NotificationDeliveryLedger() {
    }
}
