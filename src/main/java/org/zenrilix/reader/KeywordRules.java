/*
 * Stores per-owner blocked and priority keyword lists, each with an on/off flag, as a JSON string
 * in a private SharedPreferences file. load and loadStrict read and decode that string. save, undo
 * and reset write it, and all three hold LOCK. They keep one earlier copy under a ":previous" key
 * so that the last change can be undone. apply copies the active lists into a NoticeQuery.Builder.
 * An instance whose load failed carries loadFailed, which makes save throw and changes what apply
 * and fingerprint return.
 */
package org.zenrilix.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zenrilix.notices.NoticeQuery;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KeywordRules {
    /**
     * Every read and write of the preferences file in this class happens inside this monitor, so a
     * save cannot interleave with undo or reset.
     */
    public static final Object LOCK = new Object();
    public final boolean blockedEnabled;
    public final boolean priorityEnabled;
    /**
     * True only for the instance that load builds after the stored rules could not be read.
     */
    public final boolean loadFailed;
    public final List<String> blockedWords;
    public final List<String> priorityWords;

    public KeywordRules(boolean blockedEnabled,
                         List<String> blockedWords,
                         boolean priorityEnabled,
                         List<String> priorityWords) {
        this(blockedEnabled, blockedWords, priorityEnabled, priorityWords, false);
    }

    /**
     * Both lists pass through KeywordTerms.clean, so invalid words throw IllegalArgumentException
     * here and the stored lists are deduplicated and unmodifiable.
     */
    private KeywordRules(boolean blockedEnabled,
                         List<String> blockedWords,
                         boolean priorityEnabled,
                         List<String> priorityWords,
                         boolean loadFailed) {
        this.loadFailed = loadFailed;
        this.blockedEnabled = blockedEnabled;
        this.priorityEnabled = priorityEnabled;
        this.blockedWords = Collections.unmodifiableList(
                KeywordTerms.clean(blockedWords));
        this.priorityWords = Collections.unmodifiableList(
                KeywordTerms.clean(priorityWords));
    }

    public static List<String> parseWords(String input) {
        return KeywordTerms.parse(input);
    }

    /**
     * Only IllegalStateException is caught, so an invalid owner id still throws
     * IllegalArgumentException from key.
     */
    public static KeywordRules load(Context context, String ownerId) {
        try {
            return loadStrict(context, ownerId);
        } catch (IllegalStateException exception) {
            return new KeywordRules(false, Collections.emptyList(), false,
                    Collections.emptyList(), true);
        }
    }

    public static KeywordRules empty() {
        return new KeywordRules(false, Collections.emptyList(), false,
                Collections.emptyList());
    }

    public static KeywordRules loadStrict(
            Context context, String ownerId) {
        synchronized (LOCK) {
            try {
                // A missing entry yields empty rules; a non-string value under the key makes
                // getString throw ClassCastException, which is rethrown below.
                String raw = preferences(context).getString(key(ownerId), null);
                return raw == null ? empty() : decode(raw);
            } catch (ClassCastException exception) {
                throw new IllegalStateException(
                        "Saved rules cannot be read", exception);
            }
        }
    }

    static KeywordRules decode(String raw) {
        try {
            JSONObject json = new JSONObject(raw);
            // Requires exactly four keys, and both flags must be real JSON booleans, since
            // getBoolean alone would also accept the string "true"; missing or non-array word
            // lists fail inside getJSONArray.
            if (json.length() != 4
                    || !(json.get("blockedEnabled") instanceof Boolean)
                    || !(json.get("priorityEnabled") instanceof Boolean)) {
                throw new JSONException("Invalid rule schema");
            }
            return new KeywordRules(
                    json.getBoolean("blockedEnabled"),
                    words(json.getJSONArray("blockedWords")),
                    json.getBoolean("priorityEnabled"),
                    words(json.getJSONArray("priorityWords")));
        } catch (JSONException | IllegalArgumentException exception) {
            throw new IllegalStateException(
                    "Saved rules cannot be read", exception);
        }
    }

    public boolean save(Context context, String ownerId) {
        if (loadFailed) {
            throw new IllegalStateException("Cannot save an unreadable rule set");
        }
        synchronized (LOCK) {
            SharedPreferences preferences = preferences(context);
            String key = key(ownerId);
            String current = preferences.getString(key, null);
            // Refuse to overwrite stored rules that cannot be read.
            if (current != null) {
                decode(current);
            }
            // Unchanged rules return true without writing, so the previous copy is not replaced by
            // identical content and clearNewItems is not called.
            if (encoded().equals(current)) {
                return true;
            }
            // Writes the old value as the only previous copy, or encoded empty rules on a first
            // save, together with the new value in a single commit.
            boolean saved = preferences.edit()
                    .putString(key + ":previous",
                            current == null ? empty().encoded() : current)
                    .putString(key, encoded())
                    .commit();
            if (saved) {
                ReaderNotifications.clearNewItems(context);
            }
            return saved;
        }
    }

    public static KeywordRules previous(
            Context context, String ownerId) {
        synchronized (LOCK) {
            SharedPreferences preferences = preferences(context);
            String key = key(ownerId) + ":previous";
            String raw = preferences.getString(key, null);
            // Returns null when no previous copy exists; an unreadable copy makes decode throw
            // IllegalStateException.
            return raw == null ? null : decode(raw);
        }
    }

    public static boolean undo(Context context, String ownerId) {
        synchronized (LOCK) {
            // previous locks LOCK again, which does not block because Java monitors are reentrant.
            KeywordRules previous = previous(context, ownerId);
            if (previous == null) {
                return false;
            }
            // Removing the previous copy allows just one undo step; a second undo returns false
            // until the next save.
            boolean saved = preferences(context).edit()
                    .putString(key(ownerId), previous.encoded())
                    .remove(key(ownerId) + ":previous")
                    .commit();
            if (saved) {
                ReaderNotifications.clearNewItems(context);
            }
            return saved;
        }
    }

    public static boolean reset(Context context, String ownerId) {
        synchronized (LOCK) {
            // Writes encoded empty rules rather than removing the key, and drops the undo copy as
            // well.
            boolean saved = preferences(context).edit()
                    .putString(key(ownerId), empty().encoded())
                    .remove(key(ownerId) + ":previous")
                    .commit();
            if (saved) {
                ReaderNotifications.clearNewItems(context);
            }
            return saved;
        }
    }

    public NoticeQuery.Builder apply(
            NoticeQuery.Builder builder, boolean includePriority) {
        // For unreadable rules only the priority keywords are emptied; the builder's blocked
        // keywords stay as they were.
        if (loadFailed) {
            return builder.priorityKeywords(Collections.emptyList());
        }
        builder.blockedKeywords(blockedEnabled
                ? blockedWords : Collections.emptyList());
        // With includePriority false, the builder's priority keywords are left untouched.
        if (includePriority) {
            builder.priorityKeywords(priorityEnabled
                    ? priorityWords : Collections.emptyList());
        }
        return builder;
    }

    public boolean hasBlocked() {
        return blockedEnabled && !blockedWords.isEmpty();
    }

    public boolean hasPriority() {
        return priorityEnabled && !priorityWords.isEmpty();
    }

    public String fingerprint() {
        // Encoded JSON always starts with '{', so this fixed text can never equal the fingerprint
        // of readable rules.
        return loadFailed ? "unreadable-rules" : encoded();
    }

    private String encoded() {
        try {
            return new JSONObject()
                    .put("blockedEnabled", blockedEnabled)
                    .put("blockedWords", new JSONArray(blockedWords))
                    .put("priorityEnabled", priorityEnabled)
                    .put("priorityWords", new JSONArray(priorityWords))
                    .toString();
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static List<String> words(JSONArray values) throws JSONException {
        List<String> words = new ArrayList<>();
        if (values != null) {
            for (int index = 0; index < values.length(); index++) {
                words.add(values.getString(index));
            }
        }
        return words;
    }

    private static SharedPreferences preferences(
            Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("keyword-rules", Context.MODE_PRIVATE);
    }

    private static String key(String ownerId) {
        // The whole id must match, for example "local" gives "rules:local"; campus ids need
        // exactly 64 lowercase hex digits, so uppercase hex is rejected.
        if (ownerId == null || (!ownerId.equals("local")
                && !ownerId.matches("campus:[a-f0-9]{64}"))) {
            throw new IllegalArgumentException("Invalid rule owner");
        }
        return "rules:" + ownerId;
    }
}
