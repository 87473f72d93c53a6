/*
 * Immutable per-profile interest settings, kept as versioned JSON in SharedPreferences under
 * "profile:" plus the profile id. load returns an empty, not-onboarded profile when nothing is
 * stored, and an empty profile flagged loadFailed when the stored data cannot be read. save
 * refuses a loadFailed profile, so unreadable data is not overwritten. Reads and writes hold
 * KeywordRules.LOCK, and a successful save clears the new-item notifications.
 */
package org.zenrilix.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PreferenceProfile {
    public static final List<String> AUDIENCES =
            Collections.unmodifiableList(Arrays.asList("未选择", "本科生", "研究生", "教职工"));
    public final Set<String> topics;
    public final String audience;
    public final boolean learningEnabled;
    public final boolean themeAlerts;
    public final boolean onboardingDone;
    public final boolean loadFailed;

    /**
     * Every topic must be in RecommendationEngine.TOPICS and the audience in AUDIENCES, or
     * IllegalArgumentException is thrown. Duplicate topics collapse, and first-seen order is kept.
     */
    private PreferenceProfile(Collection<String> topics, String audience,
                              boolean learningEnabled, boolean themeAlerts, boolean done,
                              boolean loadFailed) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (String topic : topics) {
            if (!RecommendationEngine.TOPICS.contains(topic))
                throw new IllegalArgumentException("未知关注主题");
            values.add(topic);
        }
        if (!AUDIENCES.contains(audience)) throw new IllegalArgumentException("未知适用对象");
        this.topics = Collections.unmodifiableSet(values);
        this.audience = audience;
        this.learningEnabled = learningEnabled;
        this.themeAlerts = themeAlerts;
        this.onboardingDone = done;
        this.loadFailed = loadFailed;
    }

    public static PreferenceProfile create(Collection<String> topics, String audience,
                                           boolean learningEnabled, boolean themeAlerts) {
        return new PreferenceProfile(topics, audience, learningEnabled, themeAlerts, true, false);
    }

    private static PreferenceProfile empty(boolean failed) {
        // Defaults are no topics, the first audience, learning on, theme alerts off and onboarding
        // not done.
        return new PreferenceProfile(Collections.emptySet(), "未选择", true, false, false, failed);
    }

    static SharedPreferences preferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("interest-profiles", Context.MODE_PRIVATE);
    }

    static String key(String profile) {
        // An invalid id throws here; inside load this becomes an empty failed profile.
        if (!NotificationHistory.validProfile(profile))
            throw new IllegalArgumentException("无效偏好账号");
        return "profile:" + profile;
    }

    public static PreferenceProfile load(Context context, String profile) {
        synchronized (KeywordRules.LOCK) {
            try {
                String value = preferences(context).getString(key(profile), null);
                return value == null ? empty(false) : decode(value);
            } catch (RuntimeException e) {
                return empty(true);
            }
        }
    }

    public static boolean isOnboardingDone(Context context, String profile) {
        return load(context, profile).onboardingDone;
    }

    static boolean ownsCurrent(Context context, String profile) {
        if (!NotificationHistory.validProfile(profile)) return false;
        // Uses the sync engine's current profile first, then the last profile stored in
        // "reader-local", and finally "local".
        String current = CampusSyncEngine.currentProfile();
        if (current.isEmpty()) current = context.getSharedPreferences("reader-local",
                Context.MODE_PRIVATE).getString(ReaderPreferences.lastProfileKey(), "local");
        return profile.equals(current);
    }

    public boolean save(Context context, String profile) {
        if (loadFailed)
            throw new IllegalStateException("无法保存未读取的偏好");
        synchronized (KeywordRules.LOCK) {
            // commit writes synchronously and reports success; notifications are cleared only when
            // the write succeeded.
            boolean saved = preferences(context).edit().putString(key(profile), encode())
                    .commit();
            if (saved) ReaderNotifications.clearNewItems(context);
            return saved;
        }
    }

    /**
     * Saves an empty profile marked done, so isOnboardingDone reports true afterwards.
     */
    public static boolean skip(Context context, String profile) {
        return new PreferenceProfile(Collections.emptySet(), "未选择", true, false, true, false)
                .save(context, profile);
    }

    private String encode() {
        try {
            return new JSONObject()
                    .put("version", 1)
                    .put("topics", new JSONArray(topics))
                    .put("audience", audience)
                    .put("learning", learningEnabled)
                    .put("themeAlerts", themeAlerts)
                    .put("done", onboardingDone)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreferenceProfile decode(String value) {
        try {
            if (value.length() > 4096) throw new JSONException("Oversized preferences");
            JSONObject object = new JSONObject(value);
            // The object must have exactly the six keys encode writes and version 1; one extra key
            // makes the length 7 and is rejected.
            if (object.length() != 6 || object.getInt("version") != 1)
                throw new JSONException("Invalid preferences");
            // getBoolean would also accept the string "true", so the raw values must be real JSON
            // booleans.
            if (!(object.get("learning") instanceof Boolean)
                    || !(object.get("themeAlerts") instanceof Boolean)
                    || !(object.get("done") instanceof Boolean))
                throw new JSONException("Invalid preference type");
            JSONArray array = object.getJSONArray("topics");
            // Too many entries are rejected early; duplicates within the limit still pass and
            // collapse in the constructor.
            if (array.length() > RecommendationEngine.TOPICS.size())
                throw new JSONException("Too many topics");
            List<String> topics = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) topics.add(array.getString(i));
            return new PreferenceProfile(topics, object.getString("audience"),
                    object.getBoolean("learning"), object.getBoolean("themeAlerts"),
                    object.getBoolean("done"), false);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Saved preferences cannot be read", e);
        }
    }
}
