/*
 * Keeps a cache of notice summaries with their policy links removed, in an ai_core_summaries table
 * keyed by source and stable id. database() creates the table and its invalidation trigger once
 * per database path, and every other method goes through it before touching that table. find()
 * returns a row only when both the notice content hash and the derived config hash match. save()
 * rechecks the notice's current input inside a transaction before writing. preserve() fills the
 * table by converting recent full summaries from notice_summaries.
 */
package org.zenrilix.reader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zenrilix.notices.CampusNoticeStore;
import org.zenrilix.notices.NoticeKey;
import org.zenrilix.notices.SummaryInput;
import org.zenrilix.notices.SummaryRecord;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AiCoreCache {
    /**
     * Paths of databases whose table and trigger were already created in this process; the set is
     * also the lock that serialises creation.
     */
    private static final Set<String> INITIALIZED = new HashSet<>();
    private AiCoreCache() {}

    private static SQLiteDatabase database(CampusNoticeStore store) {
        SQLiteDatabase database = store.getWritableDatabase();
        synchronized (INITIALIZED) {
            if (INITIALIZED.contains(database.getPath())) return database;
            database.execSQL("CREATE TABLE IF NOT EXISTS ai_core_summaries ("
                    + "source TEXT NOT NULL,"
                    + "stable_id TEXT NOT NULL,"
                    + "content_hash TEXT NOT NULL,"
                    + "config_hash TEXT NOT NULL,"
                    + "result_json TEXT NOT NULL CHECK(length(CAST(result_json AS BLOB))<=16384),"
                    + "generated_ms INTEGER NOT NULL,"
                    + "PRIMARY KEY(source,stable_id),"
                    + "FOREIGN KEY(source,stable_id) REFERENCES campus_notices(source,stable_id) ON DELETE CASCADE)");
            // Removes a notice's cached row when its title or either body changes, or when
            // body_cached is set to 0, so find() cannot return a summary of older text.
            database.execSQL("CREATE TRIGGER IF NOT EXISTS invalidate_ai_core AFTER UPDATE OF title,body_html,body_text,body_cached ON campus_notices"
                    + " WHEN NEW.title<>OLD.title OR NEW.body_html<>OLD.body_html OR NEW.body_text<>OLD.body_text OR NEW.body_cached=0"
                    + " BEGIN DELETE FROM ai_core_summaries WHERE source=NEW.source AND stable_id=NEW.stable_id; END");
            // The path is recorded only after both statements succeed, so a failure here is
            // retried on the next call.
            INITIALIZED.add(database.getPath());
            return database;
        }
    }

    /**
     * Folds the config hash, AiBriefSummary.VERSION and a fixed "notice-core" suffix together with
     * NUL separators, so changing either the config or the version makes every stored row miss in
     * find().
     */
    private static String hash(AiSettings.Config config) {
        return SummaryInput.hash(config.configHash + "\0" + AiBriefSummary.VERSION + "\0notice-core");
    }

    /**
     * Looks in notice_summaries rather than this table and ignores hashes: true if any full
     * summary row exists for the key.
     */
    static boolean hasFull(CampusNoticeStore store, NoticeKey key) {
        try (Cursor cursor = store.getReadableDatabase().query("notice_summaries", new String[]{"stable_id"},
                "source=? AND stable_id=?", new String[]{key.source, key.stableId}, null, null, null)) {
            return cursor.moveToFirst();
        }
    }

    static SummaryRecord find(CampusNoticeStore store, NoticeKey key, SummaryInput input, AiSettings.Config config) {
        try (Cursor cursor = database(store).query("ai_core_summaries", new String[]{"result_json", "generated_ms"},
                "source=? AND stable_id=? AND content_hash=? AND config_hash=?",
                new String[]{key.source, key.stableId, input.contentHash, hash(config)}, null, null, null)) {
            return cursor.moveToFirst() ? new SummaryRecord(input.contentHash, hash(config), cursor.getString(0), cursor.getLong(1)) : null;
        }
    }

    /**
     * Returns false without writing when the notice is gone or its cacheGeneration or contentHash
     * differ from the input the summary was made from. The check and the insert share one
     * transaction, so an edit cannot land between them.
     */
    static boolean save(CampusNoticeStore store, NoticeKey key, SummaryInput input, AiSettings.Config config,
                        AiBriefSummary summary, long generatedMillis) throws JSONException {
        SQLiteDatabase database = database(store);
        database.beginTransaction();
        try {
            SummaryInput current = store.summaryInput(key);
            if (current == null || current.cacheGeneration != input.cacheGeneration
                    || !current.contentHash.equals(input.contentHash)) return false;
            // Empties policy_links and reparses against a context built from an empty policy
            // snapshot with policies excluded, so the stored JSON is checked only against notice
            // units. A parse failure throws before setTransactionSuccessful, and nothing is
            // written.
            JSONObject json = new JSONObject(summary.json);
            json.put("policy_links", new JSONArray());
            AiEvidence.Snapshot reduced = AiAutoSummaries.context(current,
                    new PolicyLibrary.Snapshot(0, Collections.emptyList()), false);
            AiBriefSummary core = AiBriefSummary.parseCached(json.toString(), reduced);
            ContentValues values = new ContentValues();
            values.put("source", key.source);
            values.put("stable_id", key.stableId);
            values.put("content_hash", input.contentHash);
            values.put("config_hash", hash(config));
            values.put("result_json", core.json);
            values.put("generated_ms", generatedMillis);
            // REPLACE overwrites any earlier row for the same notice; insertWithOnConflict returns
            // -1 on failure, which becomes false.
            boolean stored = database.insertWithOnConflict("ai_core_summaries", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE) >= 0;
            database.setTransactionSuccessful();
            return stored;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the number of rows deleted.
     */
    static int clear(CampusNoticeStore store) {
        return database(store).delete("ai_core_summaries", null, null);
    }

    static void preserve(CampusNoticeStore store, AiSettings.Config config, PolicyLibrary.Snapshot policies) {
        // Keys are collected and the cursor is closed before any writes happen.
        List<NoticeKey> keys = new ArrayList<>();
        try (Cursor cursor = store.getReadableDatabase().query("notice_summaries", new String[]{"source", "stable_id"},
                null, null, null, null, "generated_ms DESC", "300")) {
            while (cursor.moveToNext()) keys.add(CampusNoticeStore.summaryKey(cursor.getString(0), cursor.getString(1)));
        }
        // For each of the 300 newest full summaries, it tries the context without policies and
        // then with them, and converts the first stored summary whose cache hash matches.
        // Exceptions are swallowed per notice, so one bad row does not stop the rest.
        for (NoticeKey key : keys) try {
            SummaryInput input = store.summaryInput(key);
            if (input == null) continue;
            for (boolean includePolicy : new boolean[]{false, true}) {
                AiEvidence.Snapshot context = AiAutoSummaries.context(input, policies, includePolicy);
                SummaryRecord full = store.findSummary(key, input.contentHash,
                        AiAutoSummaries.cacheHash(context, config));
                if (full != null) {
                    AiBriefSummary summary = AiBriefSummary.parseCached(full.resultJson, context);
                    save(store, key, input, config, summary, full.generatedAtMillis);
                    break;
                }
            }
        } catch (Exception ignored) {}
    }
}
