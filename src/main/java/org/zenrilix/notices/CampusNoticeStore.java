/*
 * Keeps a per-profile SQLite cache of campus notices. It stores notice metadata, optional bodies
 * (the HTML plus plain text extracted from it), read and later flags, user tags, a retention
 * policy, a connection state for each source, and generated summaries. Each write that can change
 * what may be evicted finishes by calling enforce, inside the same transaction as the write.
 * enforce first clears the bodies of read notices that are past the retention age, then evicts
 * bodies in a fixed priority order until the entry and byte limits hold. Summaries work as
 * compare-and-set: a caller reads a SummaryInput that carries a generation, then saves only if
 * that generation and the content hash are still current, and a trigger drops a summary whenever
 * its notice's text changes. Queries turn a NoticeQuery into one Selection, which holds matching
 * SQL and positional arguments and is shared by listing, counting and single-notice matching.
 */
package org.zenrilix.notices;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.Html;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CampusNoticeStore extends SQLiteOpenHelper {
    /**
     * Stored by name() in campus_connections, and a CHECK constraint there lists exactly these
     * three names, so a new constant also needs a schema change.
     */
    public enum ConnectionState { UNKNOWN, AVAILABLE, REAUTH_REQUIRED }

    public static final class UpsertResult {
        public final List<NoticeKey> insertedKeys;
        public final int insertedUnreadCount;

        /**
         * New rows never set is_read, so they take the column default 0; the unread count is
         * therefore just the number of inserted keys.
         */
        UpsertResult(List<NoticeKey> inserted) {
            // The list is copied before it is wrapped, so later changes to the caller's list do
            // not show through.
            insertedKeys = Collections.unmodifiableList(new ArrayList<>(inserted));
            insertedUnreadCount = inserted.size();
        }
    }

    /**
     * Always bound as keyArgs(key), which gives source first and then stable_id.
     */
    private static final String KEY_WHERE = "source=? AND stable_id=?";
    /**
     * A notice counts as protected when it is marked for later or carries at least one tag. The
     * subquery refers to the outer campus_notices row, so this fragment only works inside
     * statements over that table.
     */
    private static final String PROTECTED =
            "(is_later=1 OR EXISTS(SELECT 1 FROM notice_tags nt WHERE nt.source=campus_notices.source AND nt.stable_id=campus_notices.stable_id))";
    /**
     * Leaves out body_html, body_text and the JSON columns; decode fetches those through readText
     * in chunks, so large values never pass through this cursor.
     */
    private static final String[] LIGHT_COLUMNS = {
            "source", "stable_id", "title", "published_ms", "original_url",
            "is_read", "is_later", "refreshed_ms", "body_cached"
    };

    public CampusNoticeStore(Context context, String localProfileId) {
        // The file name depends only on a hash of the profile id, so each profile gets its own
        // database; version 3 must match the target that onUpgrade accepts.
        super(context.getApplicationContext(), databaseName(localProfileId), null, 3);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // The ON DELETE CASCADE rules on notice_tags and notice_summaries only run when SQLite
        // foreign keys are on, which is off by default on each connection.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per (source, stable_id). body_cached is 1 only while body_html and body_text
        // hold a stored body; emptyBody resets it to 0.
        db.execSQL("CREATE TABLE campus_notices ("
                + "source TEXT NOT NULL,"
                + "stable_id TEXT NOT NULL,"
                + "title TEXT NOT NULL,"
                + "published_ms INTEGER NOT NULL,"
                + "body_html TEXT NOT NULL,"
                + "original_url TEXT NOT NULL,"
                + "images_json TEXT NOT NULL,"
                + "attachments_json TEXT NOT NULL,"
                + "is_read INTEGER NOT NULL DEFAULT 0 CHECK(is_read IN (0,1)),"
                + "is_later INTEGER NOT NULL DEFAULT 0 CHECK(is_later IN (0,1)),"
                + "refreshed_ms INTEGER NOT NULL,"
                + "body_cached INTEGER NOT NULL DEFAULT 0 CHECK(body_cached IN (0,1)),"
                + "body_text TEXT NOT NULL DEFAULT '',"
                + "body_bytes INTEGER NOT NULL DEFAULT 0,"
                + "read_at_ms INTEGER NOT NULL DEFAULT 0,"
                + "PRIMARY KEY(source,stable_id))");
        // Matches the per-source ordering by newest publication first with stable_id as a
        // tiebreak, which is the order query returns.
        db.execSQL("CREATE INDEX campus_publication ON campus_notices("
                + "source,published_ms DESC,stable_id ASC)");
        db.execSQL("CREATE TABLE campus_connections ("
                + "source TEXT PRIMARY KEY NOT NULL,"
                + "state TEXT NOT NULL CHECK(state IN ('UNKNOWN','AVAILABLE','REAUTH_REQUIRED')))");
        // A fresh install builds the full version-3 schema here, so onUpgrade runs only for older
        // files.
        createV2Tables(db);
        createSummaryTable(db);
    }

    private static void createV2Tables(SQLiteDatabase db) {
        // COLLATE NOCASE makes the UNIQUE check ignore case, so "Exam" and "exam" cannot both
        // exist.
        db.execSQL("CREATE TABLE tags ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT NOT NULL COLLATE NOCASE UNIQUE)");
        db.execSQL("CREATE TABLE notice_tags ("
                + "source TEXT NOT NULL,"
                + "stable_id TEXT NOT NULL,"
                + "tag_id INTEGER NOT NULL,"
                + "PRIMARY KEY(source,stable_id,tag_id),"
                + "FOREIGN KEY(source,stable_id) REFERENCES campus_notices(source,stable_id) ON DELETE CASCADE,"
                + "FOREIGN KEY(tag_id) REFERENCES tags(id) ON DELETE CASCADE)");
        // Leads with tag_id so the tag filters in selection can find notices by tag.
        db.execSQL("CREATE INDEX notice_tags_by_tag ON notice_tags(tag_id,source,stable_id)");
        // CHECK(singleton=1) limits the table to one row, which policy reads and
        // setRetentionPolicy updates.
        db.execSQL("CREATE TABLE cache_policy ("
                + "singleton INTEGER PRIMARY KEY CHECK(singleton=1),"
                + "max_entries INTEGER NOT NULL,"
                + "max_body_bytes INTEGER NOT NULL,"
                + "read_retention_ms INTEGER NOT NULL)");
        // Defaults are 300 cached bodies, 20971520 bytes (20 × 1024 × 1024), and a read retention
        // of 86400000 ms (24 × 3600 × 1000, one day).
        db.execSQL("INSERT INTO cache_policy VALUES(1,300,20971520,86400000)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        // Only the upgrades 1→3 and 2→3 are accepted; any other pair, including a downgrade,
        // throws, so the open fails.
        if (from < 1 || from > 2 || to != 3) {
            throw new IllegalStateException("Unsupported cache migration " + from + " to " + to);
        }
        if (from == 1) {
            // These columns are NOT NULL with defaults, so SQLite can add them to the rows already
            // in the table.
            db.execSQL("ALTER TABLE campus_notices ADD COLUMN body_cached INTEGER NOT NULL DEFAULT 0 CHECK(body_cached IN (0,1))");
            db.execSQL("ALTER TABLE campus_notices ADD COLUMN body_text TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE campus_notices ADD COLUMN body_bytes INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE campus_notices ADD COLUMN read_at_ms INTEGER NOT NULL DEFAULT 0");
            createV2Tables(db);
            // Collects every key and closes the cursor first, so rows are not updated while they
            // are still being read.
            List<NoticeKey> keys = new ArrayList<>();
            try (Cursor c = db.query("campus_notices", new String[]{"source", "stable_id"},
                    null, null, null, null, null)) {
                while (c.moveToNext()) keys.add(NoticeKey.stored(c.getString(0), c.getString(1)));
            }
            long now = System.currentTimeMillis();
            for (NoticeKey key : keys) {
                // Backfills the derived columns from the stored HTML; a blank body gives
                // emptyBody, so body_cached stays 0.
                db.update("campus_notices", bodyValues(readText(db, key, "body_html")), KEY_WHERE, keyArgs(key));
            }
            // Version 1 did not record when a notice was read, so rows already read are treated as
            // read at migration time, and their retention period starts from now.
            db.execSQL("UPDATE campus_notices SET read_at_ms=? WHERE is_read=1", new Object[]{now});
            // Applies the default policy inserted by createV2Tables just above to the migrated
            // data.
            enforce(db, now);
        }
        // Runs for both supported start versions, because version 3 only adds the summary tables.
        createSummaryTable(db);
    }

    private static void createSummaryTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE summary_control ("
                + "singleton INTEGER PRIMARY KEY CHECK(singleton=1),generation INTEGER NOT NULL)");
        // The generation starts at 0; clearSummaries raises it to invalidate summaries still being
        // computed.
        db.execSQL("INSERT INTO summary_control VALUES(1,0)");
        db.execSQL("CREATE TABLE notice_summaries ("
                + "source TEXT NOT NULL,stable_id TEXT NOT NULL,content_hash TEXT NOT NULL,"
                + "config_hash TEXT NOT NULL,"
                + "result_json TEXT NOT NULL CHECK(length(CAST(result_json AS BLOB))<=16384),"
                + "generated_ms INTEGER NOT NULL,PRIMARY KEY(source,stable_id),"
                + "FOREIGN KEY(source,stable_id) REFERENCES campus_notices(source,stable_id) ON DELETE CASCADE)");
        // Fires only when one of the listed columns appears in the SET list. It then deletes the
        // summary if the title or body changed, or if the body is now uncached, so emptyBody
        // eviction also discards the notice's summary.
        db.execSQL("CREATE TRIGGER invalidate_notice_summary "
                + "AFTER UPDATE OF title,body_html,body_text,body_cached ON campus_notices "
                + "WHEN NEW.title<>OLD.title OR NEW.body_html<>OLD.body_html "
                + "OR NEW.body_text<>OLD.body_text OR NEW.body_cached=0 "
                + "BEGIN DELETE FROM notice_summaries WHERE source=NEW.source AND stable_id=NEW.stable_id; END");
    }

    public static NoticeKey summaryKey(String noticeSourceId, String stableContentId) {
        // The limits count UTF-16 chars as String.length does; a null or over-long part throws
        // before any key is built.
        if (noticeSourceId == null || noticeSourceId.length() > 512
                || stableContentId == null || stableContentId.length() > 8192) {
            throw new IllegalArgumentException("Invalid notice identity");
        }
        return NoticeKey.stored(noticeSourceId, stableContentId);
    }

    public SummaryInput summaryInput(NoticeKey key) {
        SQLiteDatabase db = getReadableDatabase();
        // Reading inside one transaction makes the title, body and generation come from the same
        // committed state.
        db.beginTransactionNonExclusive();
        try {
            SummaryInput input = summaryInput(db, key);
            db.setTransactionSuccessful();
            return input;
        } finally {
            db.endTransaction();
        }
    }

    private static SummaryInput summaryInput(SQLiteDatabase db, NoticeKey key) {
        String title;
        try (Cursor c = db.query("campus_notices", new String[]{"title", "body_cached"},
                KEY_WHERE, keyArgs(key), null, null, null)) {
            // Returns null for a missing notice or an uncached body, because only a cached body
            // has body_text to summarise.
            if (!c.moveToFirst() || c.getInt(1) != 1) return null;
            title = c.getString(0);
        }
        String body = readText(db, key, "body_text");
        // A body whose text is blank after trimming, for example one that held only markup, also
        // gives null.
        if (body.trim().isEmpty()) return null;
        return new SummaryInput(title, body, summaryGeneration(db));
    }

    public SummaryRecord findSummary(NoticeKey key, String contentHash, String configHash) {
        try (Cursor c = getReadableDatabase().query("notice_summaries",
                new String[]{"result_json", "generated_ms"},
                KEY_WHERE + " AND content_hash=? AND config_hash=?",
                new String[]{key.source, key.stableId, contentHash, configHash}, null, null, null)) {
            // A lookup hits only when both hashes match; a row stored with other hashes is left in
            // place and reported as absent.
            return c.moveToFirst() ? new SummaryRecord(contentHash, configHash,
                    c.getString(0), c.getLong(1)) : null;
        }
    }

    public boolean saveSummaryIfCurrent(NoticeKey key, String contentHash, long generation,
                                        String configHash, String resultJson, long generatedAtMillis) {
        // Hashes must be exactly 64 lowercase hex chars, so an uppercase digest is rejected. The
        // result must be non-blank and at most 16 KiB in UTF-8, the same limit as the table CHECK.
        if (contentHash == null || !contentHash.matches("[a-f0-9]{64}") || configHash == null || !configHash.matches("[a-f0-9]{64}")
                || resultJson == null || resultJson.trim().isEmpty()
                || resultJson.getBytes(StandardCharsets.UTF_8).length > 16 * 1024
                || generatedAtMillis < 0) {
            throw new IllegalArgumentException("Invalid summary");
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Reads the input again inside the write transaction. If clearSummaries raised the
            // generation, or the text changed so the hash differs, it returns false and writes
            // nothing.
            SummaryInput current = summaryInput(db, key);
            if (current == null || current.cacheGeneration != generation
                    || !current.contentHash.equals(contentHash)) return false;
            ContentValues values = new ContentValues();
            values.put("source", key.source);
            values.put("stable_id", key.stableId);
            values.put("content_hash", contentHash);
            values.put("config_hash", configHash);
            values.put("result_json", resultJson);
            values.put("generated_ms", generatedAtMillis);
            // The primary key is (source, stable_id) alone, so REPLACE keeps one summary per
            // notice and a save under a new config hash overwrites the old one.
            if (db.insertWithOnConflict("notice_summaries", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                throw new IllegalStateException("Summary persistence failed");
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    private static long summaryGeneration(SQLiteDatabase db) {
        try (Cursor c = db.rawQuery("SELECT generation FROM summary_control WHERE singleton=1", null)) {
            // The singleton row is created with the table, so a missing row means the schema is
            // damaged.
            if (!c.moveToFirst()) throw new IllegalStateException("Missing summary generation");
            return c.getLong(0);
        }
    }

    public int clearSummaries() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            int count = db.delete("notice_summaries", null, null);
            // Raising the generation in the same transaction as the delete makes any SummaryInput
            // read before this call fail its later save.
            db.execSQL("UPDATE summary_control SET generation=generation+1 WHERE singleton=1");
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    public long summaryCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM notice_summaries", null)) {
            // COUNT(*) always returns one row, so moveToFirst cannot fail here.
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * Full refresh: a notice with a non-blank body replaces its stored body, images and
     * attachments.
     */
    public UpsertResult upsert(List<CampusNotice> notices, long refreshedAtMillis) {
        return upsertInternal(notices, refreshedAtMillis, false);
    }

    /**
     * Refreshes title, date, URL and refresh time only; existing rows keep their body, images and
     * attachments.
     */
    public UpsertResult upsertMetadata(List<CampusNotice> notices, long refreshedAtMillis) {
        return upsertInternal(notices, refreshedAtMillis, true);
    }

    /**
     * Tries an update first and inserts only when no row matched. The whole batch shares one
     * transaction, so a null element or a failed insert rolls back every notice. A key repeated in
     * the list is inserted once and then updated, so it is reported once.
     */
    private UpsertResult upsertInternal(List<CampusNotice> notices, long refreshedAtMillis,
                                        boolean metadataOnly) {
        if (notices == null || refreshedAtMillis < 0) throw new IllegalArgumentException("Invalid refresh");
        SQLiteDatabase db = getWritableDatabase();
        List<NoticeKey> inserted = new ArrayList<>();
        db.beginTransaction();
        try {
            for (CampusNotice notice : notices) {
                if (notice == null) throw new IllegalArgumentException("Null notice");
                // A blank body counts as no body, so a refresh that arrives without content does
                // not wipe a body already cached.
                boolean bodyArrived = !metadataOnly && !notice.bodyHtml.trim().isEmpty();
                ContentValues values = contentValues(notice, refreshedAtMillis, bodyArrived);
                int updated = db.update("campus_notices", values, KEY_WHERE,
                        keyArgs(notice.key));
                if (updated == 0) {
                    values.put("source", notice.key.source);
                    values.put("stable_id", notice.key.stableId);
                    // New rows need the NOT NULL columns that the update values leave out.
                    // body_html is stored empty, and images and attachments are stored even for a
                    // metadata-only refresh; body_text, body_cached and body_bytes use their
                    // defaults.
                    if (!bodyArrived) {
                        values.put("body_html", "");
                        values.put("images_json", imagesJson(notice));
                        values.put("attachments_json", attachmentsJson(notice));
                    }
                    db.insertOrThrow("campus_notices", null, values);
                    inserted.add(notice.key);
                }
            }
            // Runs retention against the wall clock, not refreshedAtMillis, so newly cached bodies
            // are counted toward the limits at once.
            enforce(db, System.currentTimeMillis());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return new UpsertResult(inserted);
    }

    public CachedNotice find(NoticeKey key) {
        SQLiteDatabase db = getReadableDatabase();
        // decode runs several more reads (text chunks, tags), and the transaction keeps them
        // consistent with the row read here.
        db.beginTransactionNonExclusive();
        try {
            CachedNotice notice;
            try (Cursor c = db.query("campus_notices", LIGHT_COLUMNS, KEY_WHERE,
                    keyArgs(key), null, null, null)) {
                notice = c.moveToFirst() ? decode(db, c) : null;
            }
            db.setTransactionSuccessful();
            return notice;
        } finally {
            db.endTransaction();
        }
    }

    public List<CachedNotice> list(String source, boolean unreadOnly, boolean laterOnly,
                                   int offset, int limit) {
        // page takes limit first and then offset, the reverse of this method's parameters.
        return query(NoticeQuery.builder(source).unreadOnly(unreadOnly).laterOnly(laterOnly)
                .page(limit, offset).build());
    }

    public List<CachedNotice> query(NoticeQuery query) {
        Selection selection = selection(query);
        SQLiteDatabase db = getReadableDatabase();
        List<CachedNotice> notices = new ArrayList<>();
        db.beginTransactionNonExclusive();
        // The order ends with stable_id and source so rows with equal publication times page in a
        // fixed order. SQLite reads "offset,limit" as rows to skip, then rows to return.
        try (Cursor c = db.query("campus_notices", LIGHT_COLUMNS, selection.sql.toString(),
                selection.args(), null, null, "published_ms DESC,stable_id ASC,source ASC",
                query.offset + "," + query.limit)) {
            while (c.moveToNext()) notices.add(decode(db, c));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return notices;
    }

    public long count(NoticeQuery query) {
        Selection selection = selection(query);
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM campus_notices WHERE "
                + selection.sql, selection.args())) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    public boolean matches(NoticeKey key, NoticeQuery query) {
        Selection selection = selection(query);
        // Narrows the filter to one notice, answering whether that notice passes the query.
        selection.sql.append(" AND source=? AND stable_id=?");
        Collections.addAll(selection.values, keyArgs(key));
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM campus_notices WHERE " + selection.sql + " LIMIT 1",
                selection.args())) {
            return c.moveToFirst();
        }
    }

    private static Selection selection(NoticeQuery query) {
        if (query == null) throw new IllegalArgumentException("Missing query");
        // The SQL starts as "1=1" so every clause can begin with " AND ". Values are added in the
        // same order as their placeholders.
        Selection selection = new Selection();
        if (query.source != null) {
            selection.sql.append(" AND source=?");
            selection.values.add(query.source);
        }
        if (query.unreadOnly) selection.sql.append(" AND is_read=0");
        if (query.laterOnly) selection.sql.append(" AND is_later=1");
        // The search and each include keyword must all match; each exclude and blocked keyword
        // must not. Matching uses title and body_text, so a notice without a cached body can match
        // only on its title.
        if (!query.search.isEmpty()) term(selection, query.search, false);
        for (String term : query.includeKeywords) term(selection, term, false);
        for (String term : query.excludeKeywords) term(selection, term, true);
        for (String term : query.blockedKeywords) term(selection, term, true);
        if (query.priorityOnly) {
            if (query.priorityKeywords.isEmpty()) {
                // Asking for priority notices with no priority keywords matches nothing, not
                // everything.
                selection.sql.append(" AND 0=1");
            } else {
                selection.sql.append(" AND (");
                boolean first = true;
                for (String keyword : query.priorityKeywords) {
                    if (!first) selection.sql.append(" OR ");
                    first = false;
                    literalTerm(selection, keyword);
                }
                selection.sql.append(')');
            }
        }
        if (!query.tagIds.isEmpty()) {
            if (query.matchAllTags) {
                // Match-all adds one EXISTS per tag, so a notice must carry every tag; the other
                // branch needs only one tag from the list.
                for (long tagId : query.tagIds) {
                    selection.sql.append(" AND EXISTS(SELECT 1 FROM notice_tags nt WHERE "
                            + "nt.source=campus_notices.source AND nt.stable_id=campus_notices.stable_id AND nt.tag_id=?)");
                    selection.values.add(Long.toString(tagId));
                }
            } else {
                selection.sql.append(" AND EXISTS(SELECT 1 FROM notice_tags nt WHERE "
                        + "nt.source=campus_notices.source AND nt.stable_id=campus_notices.stable_id AND nt.tag_id IN (");
                boolean first = true;
                for (long tagId : query.tagIds) {
                    if (!first) selection.sql.append(',');
                    selection.sql.append('?');
                    selection.values.add(Long.toString(tagId));
                    first = false;
                }
                selection.sql.append("))");
            }
        }
        return selection;
    }

    private static void term(Selection selection, String keyword, boolean negated) {
        selection.sql.append(negated ? " AND NOT " : " AND ");
        literalTerm(selection, keyword);
    }

    private static void literalTerm(Selection selection, String keyword) {
        selection.sql.append("(title LIKE ? ESCAPE '\\' OR body_text LIKE ? ESCAPE '\\')");
        // Backslash is escaped first so the escapes added after it are not doubled. Example:
        // 50%_off becomes %50\%\_off%, which matches that literal text anywhere. By default SQLite
        // LIKE ignores case only for ASCII letters.
        String pattern = "%" + keyword.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        selection.values.add(pattern);
        selection.values.add(pattern);
    }

    public boolean markOpened(NoticeKey key) {
        // Marks a notice read only when its body is cached and non-blank; otherwise nothing
        // changes and the result is false.
        return setReadInternal(key, true, true);
    }

    public boolean markUnread(NoticeKey key) {
        return setRead(key, false);
    }

    public boolean setRead(NoticeKey key, boolean read) {
        return setReadInternal(key, read, false);
    }

    private boolean setReadInternal(NoticeKey key, boolean read, boolean requireBody) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String where = KEY_WHERE + (requireBody ? " AND body_cached=1 AND length(trim(body_html))>0" : "");
            List<String> args = new ArrayList<>();
            args.add(read ? "1" : "0");
            args.add(Long.toString(System.currentTimeMillis()));
            Collections.addAll(args, keyArgs(key));
            // Each SET expression sees the row's old values. The second parameter is -1 when
            // marking unread, which resets read_at_ms to 0. A notice that is already read keeps
            // its first read time, so marking it read again does not restart retention; otherwise
            // the current time is stored.
            SQLiteStatement statement = db.compileStatement("UPDATE campus_notices SET is_read=?,"
                    + "read_at_ms=CASE WHEN ? < 0 THEN 0 WHEN is_read=1 THEN read_at_ms ELSE ? END WHERE " + where);
            int updated;
            try {
                statement.bindLong(1, read ? 1 : 0);
                statement.bindLong(2, read ? 0 : -1);
                statement.bindLong(3, System.currentTimeMillis());
                statement.bindString(4, key.source);
                statement.bindString(5, key.stableId);
                // Returns the number of matched rows: 0 for an unknown key, or when requireBody
                // excludes the row.
                updated = statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
            // Marking a notice read can make it due at once. With retention 0, for example, an
            // unprotected body is cleared in this same transaction.
            enforce(db, System.currentTimeMillis());
            db.setTransactionSuccessful();
            return updated == 1;
        } finally {
            db.endTransaction();
        }
    }

    public boolean setLater(NoticeKey key, boolean later) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("is_later", later ? 1 : 0);
            boolean changed = db.update("campus_notices", values, KEY_WHERE,
                    keyArgs(key)) == 1;
            // Clearing the later flag can remove a notice's protection and expose its body to
            // eviction.
            enforce(db, System.currentTimeMillis());
            db.setTransactionSuccessful();
            return changed;
        } finally {
            db.endTransaction();
        }
    }

    public NoticeTag createTag(String name) {
        String normalized = tagName(name);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", normalized);
        // CONFLICT_IGNORE turns a case-insensitive duplicate into a no-op, and the lookup then
        // returns the existing tag. Creating "exam" when "Exam" exists returns Exam's id and
        // stored name.
        db.insertWithOnConflict("tags", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        try (Cursor c = db.query("tags", new String[]{"id", "name"}, "name=? COLLATE NOCASE",
                new String[]{normalized}, null, null, null)) {
            if (!c.moveToFirst()) throw new IllegalStateException("Tag creation failed");
            return new NoticeTag(c.getLong(0), c.getString(1));
        }
    }

    public boolean renameTag(long tagId, String name) {
        requireTagId(tagId);
        ContentValues values = new ContentValues();
        values.put("name", tagName(name));
        // Returns false when no tag has this id.
        return getWritableDatabase().update("tags", values, "id=?",
                new String[]{Long.toString(tagId)}) == 1;
    }

    public boolean deleteTag(long tagId) {
        requireTagId(tagId);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The cascade removes every use of the tag, and enforce then re-checks notices that
            // may have lost their only tag.
            boolean removed = db.delete("tags", "id=?", new String[]{Long.toString(tagId)}) == 1;
            enforce(db, System.currentTimeMillis());
            db.setTransactionSuccessful();
            return removed;
        } finally {
            db.endTransaction();
        }
    }

    public List<NoticeTag> listTags() {
        List<NoticeTag> tags = new ArrayList<>();
        // Names are ordered case-insensitively, with the id breaking ties between equal names.
        try (Cursor c = getReadableDatabase().query("tags", new String[]{"id", "name"},
                null, null, null, null, "name COLLATE NOCASE,id")) {
            while (c.moveToNext()) tags.add(new NoticeTag(c.getLong(0), c.getString(1)));
        }
        return tags;
    }

    public List<NoticeTag> tags(NoticeKey key) {
        return tags(getReadableDatabase(), key);
    }

    /**
     * Replaces the notice's whole tag set. Every id is checked before anything is deleted,
     * duplicates collapse into one, and an empty collection removes all tags. An unknown notice or
     * tag throws and rolls back.
     */
    public void setTags(NoticeKey key, Collection<Long> tagIds) {
        if (tagIds == null) throw new IllegalArgumentException("Missing tag IDs");
        LinkedHashSet<Long> requested = new LinkedHashSet<>();
        for (Long tagId : tagIds) {
            if (tagId == null) throw new IllegalArgumentException("Null tag ID");
            requireTagId(tagId);
            requested.add(tagId);
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            requireNotice(db, key);
            for (Long tagId : requested) requireTag(db, tagId);
            db.delete("notice_tags", "source=? AND stable_id=?", keyArgs(key));
            for (Long tagId : requested) attach(db, key, tagId);
            enforce(db, System.currentTimeMillis());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean addTag(NoticeKey key, long tagId) {
        requireTagId(tagId);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            requireNotice(db, key);
            requireTag(db, tagId);
            // attach returns -1 when the pair already exists, so adding a tag twice reports false.
            boolean added = attach(db, key, tagId) != -1;
            db.setTransactionSuccessful();
            return added;
        } finally {
            db.endTransaction();
        }
    }

    public boolean removeTag(NoticeKey key, long tagId) {
        requireTagId(tagId);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            boolean removed = db.delete("notice_tags",
                    "source=? AND stable_id=? AND tag_id=?",
                    new String[]{key.source, key.stableId, Long.toString(tagId)}) == 1;
            // The notice may have lost its last tag and so its protection.
            enforce(db, System.currentTimeMillis());
            db.setTransactionSuccessful();
            return removed;
        } finally {
            db.endTransaction();
        }
    }

    private static long attach(SQLiteDatabase db, NoticeKey key, long tagId) {
        ContentValues values = new ContentValues();
        values.put("source", key.source);
        values.put("stable_id", key.stableId);
        values.put("tag_id", tagId);
        // Returns the new rowid, or -1 when the pair is already present.
        return db.insertWithOnConflict("notice_tags", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    private static void requireNotice(SQLiteDatabase db, NoticeKey key) {
        try (Cursor c = db.query("campus_notices", new String[]{"stable_id"}, KEY_WHERE,
                keyArgs(key), null, null, null)) {
            if (!c.moveToFirst()) throw new IllegalArgumentException("Unknown notice");
        }
    }

    private static void requireTag(SQLiteDatabase db, long tagId) {
        try (Cursor c = db.query("tags", new String[]{"id"}, "id=?",
                new String[]{Long.toString(tagId)}, null, null, null)) {
            if (!c.moveToFirst()) throw new IllegalArgumentException("Unknown tag");
        }
    }

    private static void requireTagId(long tagId) {
        // AUTOINCREMENT ids start at 1, so zero or a negative id can never name a tag.
        if (tagId <= 0) throw new IllegalArgumentException("Invalid tag ID");
    }

    private static String tagName(String name) {
        String value = NoticeKey.requireText(name, "tag name").trim();
        // The 128-character limit applies to the trimmed name.
        if (value.length() > 128) throw new IllegalArgumentException("Tag name too long");
        return value;
    }

    private static List<NoticeTag> tags(SQLiteDatabase db, NoticeKey key) {
        List<NoticeTag> tags = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT t.id,t.name FROM tags t "
                + "JOIN notice_tags nt ON nt.tag_id=t.id "
                + "WHERE nt.source=? AND nt.stable_id=? ORDER BY t.name COLLATE NOCASE,t.id", keyArgs(key))) {
            while (c.moveToNext()) tags.add(new NoticeTag(c.getLong(0), c.getString(1)));
        }
        return tags;
    }

    public RetentionPolicy getRetentionPolicy() {
        return policy(getReadableDatabase());
    }

    public CacheStats setRetentionPolicy(RetentionPolicy policy) {
        // The new limits take effect at once: enforce runs with them and the returned stats show
        // the result.
        if (policy == null) throw new IllegalArgumentException("Missing policy");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("max_entries", policy.maxCachedEntries);
            values.put("max_body_bytes", policy.maxBodyBytes);
            values.put("read_retention_ms", policy.readRetentionMillis);
            db.update("cache_policy", values, "singleton=1", null);
            enforce(db, System.currentTimeMillis());
            CacheStats stats = stats(db);
            db.setTransactionSuccessful();
            return stats;
        } finally {
            db.endTransaction();
        }
    }

    public CacheStats stats() {
        return stats(getReadableDatabase());
    }

    public int enforceRetention() {
        return enforceRetention(System.currentTimeMillis());
    }

    public int enforceRetention(long nowMillis) {
        // Returns the number of bodies cleared; this overload lets callers fix the clock for the
        // age cutoff.
        if (nowMillis < 0) throw new IllegalArgumentException("Invalid cleanup time");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            int cleared = enforce(db, nowMillis);
            db.setTransactionSuccessful();
            return cleared;
        } finally {
            db.endTransaction();
        }
    }

    public int clearReadBodies() {
        // Ignores the age rule and clears every read, unprotected body right away.
        return clearBodiesWhere("body_cached=1 AND is_read=1 AND NOT " + PROTECTED);
    }

    public int clearBodies() {
        // Clears protected and unread bodies too. Neither clear removes notice rows, tags or image
        // lists.
        return clearBodiesWhere("body_cached=1");
    }

    private int clearBodiesWhere(String selection) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            int updated = db.update("campus_notices", emptyBody(), selection, null);
            db.setTransactionSuccessful();
            return updated;
        } finally {
            db.endTransaction();
        }
    }

    public Set<String> cachedImageUrls() {
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransactionNonExclusive();
        try {
            Set<String> urls = new LinkedHashSet<>();
            List<NoticeKey> keys = new ArrayList<>();
            // Only notices with a cached body contribute. URLs are de-duplicated in first-seen
            // order, and bad JSON throws instead of being skipped.
            try (Cursor c = db.query("campus_notices", new String[]{"source", "stable_id"},
                    "body_cached=1", null, null, null, null)) {
                while (c.moveToNext()) keys.add(NoticeKey.stored(c.getString(0), c.getString(1)));
            }
            for (NoticeKey key : keys) {
                try {
                    JSONArray images = new JSONArray(readText(db, key, "images_json"));
                    for (int i = 0; i < images.length(); i++) urls.add(images.getString(i));
                } catch (JSONException e) {
                    throw new IllegalStateException("Corrupt image metadata", e);
                }
            }
            db.setTransactionSuccessful();
            return Collections.unmodifiableSet(urls);
        } finally {
            db.endTransaction();
        }
    }

    private static RetentionPolicy policy(SQLiteDatabase db) {
        try (Cursor c = db.rawQuery("SELECT max_entries,max_body_bytes,read_retention_ms FROM cache_policy WHERE singleton=1", null)) {
            if (!c.moveToFirst()) throw new IllegalStateException("Cache policy missing");
            return new RetentionPolicy(c.getInt(0), c.getLong(1), c.getLong(2));
        }
    }

    private static CacheStats stats(SQLiteDatabase db) {
        // COALESCE makes an empty table report 0 instead of NULL for the two sums.
        try (Cursor c = db.rawQuery("SELECT COUNT(*),COALESCE(SUM(body_cached),0),COALESCE(SUM(body_bytes),0) FROM campus_notices", null)) {
            c.moveToFirst();
            return new CacheStats(c.getLong(0), c.getLong(1), c.getLong(2));
        }
    }

    /**
     * Returns how many bodies it cleared. A negative retention turns off the age rule, and a
     * retention above now is skipped so the cutoff never goes negative. Example: now=100000000
     * with retention 86400000 gives a cutoff of 13600000, so unprotected read bodies with
     * read_at_ms at or below it are cleared.
     */
    private static int enforce(SQLiteDatabase db, long now) {
        RetentionPolicy policy = policy(db);
        int cleared = 0;
        if (policy.readRetentionMillis >= 0 && policy.readRetentionMillis <= now) {
            cleared += db.update("campus_notices", emptyBody(),
                    "body_cached=1 AND is_read=1 AND read_at_ms<=? AND NOT " + PROTECTED, new String[]{Long.toString(now - policy.readRetentionMillis)});
        }
        CacheStats stats = stats(db);
        long cached = stats.cachedBodies;
        long bytes = stats.bodyBytes;
        // When both limits already hold, the size-based eviction is skipped entirely.
        if (cached <= policy.maxCachedEntries && bytes <= policy.maxBodyBytes) return cleared;
        // Evict unprotected, read and oldest bodies first until both limits are met.
        List<NoticeKey> keys = new ArrayList<>();
        List<Long> sizes = new ArrayList<>();
        // Puts unprotected bodies before protected ones, read before unread, older publications
        // first, and the key last so ties are fixed. Example: a limit of 2 with three cached
        // bodies (read A, unread B, tagged C) evicts only A. Protected bodies go only when the
        // rest are not enough.
        try (Cursor c = db.query("campus_notices", new String[]{"source", "stable_id", "body_bytes"},
                "body_cached=1", null, null, null,
                "CASE WHEN " + PROTECTED + " THEN 1 ELSE 0 END ASC,is_read DESC,"
                        + "published_ms ASC,refreshed_ms ASC,source ASC,stable_id ASC")) {
            while (c.moveToNext()) {
                keys.add(NoticeKey.stored(c.getString(0), c.getString(1)));
                sizes.add(c.getLong(2));
            }
        }
        // Stops as soon as both counters fit. The counters are reduced from the sizes read above
        // rather than read back from the table.
        for (int i = 0; i < keys.size() && (cached > policy.maxCachedEntries || bytes > policy.maxBodyBytes); i++) {
            cleared += db.update("campus_notices", emptyBody(), KEY_WHERE,
                    keyArgs(keys.get(i)));
            cached--;
            bytes -= sizes.get(i);
        }
        return cleared;
    }

    /**
     * Images and attachments JSON are kept. Setting body_cached to 0 fires the trigger, which
     * deletes the notice's summary.
     */
    private static ContentValues emptyBody() {
        ContentValues values = new ContentValues();
        values.put("body_html", "");
        values.put("body_text", "");
        values.put("body_cached", 0);
        values.put("body_bytes", 0);
        return values;
    }

    public void setConnectionState(String source, ConnectionState state) {
        NoticeKey.requireText(source, "source");
        if (state == null) throw new IllegalArgumentException("Missing state");
        ContentValues values = new ContentValues();
        values.put("source", source);
        values.put("state", state.name());
        // REPLACE keeps a single row per source, overwriting any earlier state.
        getWritableDatabase().insertWithOnConflict("campus_connections", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ConnectionState connectionState(String source) {
        NoticeKey.requireText(source, "source");
        try (Cursor c = getReadableDatabase().query("campus_connections", new String[]{"state"},
                "source=?", new String[]{source}, null, null, null)) {
            // A source with no stored state reads as UNKNOWN.
            return c.moveToFirst() ? ConnectionState.valueOf(c.getString(0))
                    : ConnectionState.UNKNOWN;
        }
    }

    private static ContentValues contentValues(CampusNotice notice, long refreshedAt, boolean hasBody) {
        ContentValues values = new ContentValues();
        values.put("title", notice.title);
        values.put("published_ms", notice.publishedAtMillis);
        values.put("original_url", notice.originalUrl);
        values.put("refreshed_ms", refreshedAt);
        // Body, images and attachments are set only when a body arrived, so an update without them
        // leaves those columns as they are.
        if (hasBody) {
            values.putAll(bodyValues(notice.bodyHtml));
            values.put("images_json", imagesJson(notice));
            values.put("attachments_json", attachmentsJson(notice));
        }
        return values;
    }

    private static ContentValues bodyValues(String html) {
        if (html.trim().isEmpty()) return emptyBody();
        // Script and style elements, content included, are removed before conversion so their code
        // does not end up in body_text. The flags make the match ignore case and span lines, and
        // the backreference makes the closing tag match the opening name.
        String text = Html.fromHtml(html.replaceAll("(?is)<(script|style)\\b[^>]*>.*?</\\1\\s*>", ""))
                .toString().replace('\u00A0', ' ').trim();
        ContentValues values = new ContentValues();
        values.put("body_html", html);
        values.put("body_text", text);
        values.put("body_cached", 1);
        // Counts UTF-8 bytes of both stored forms. Example: <p>Hi</p> is 9 bytes and its text Hi
        // is 2, giving 11.
        values.put("body_bytes", (long) html.getBytes(StandardCharsets.UTF_8).length + text.getBytes(StandardCharsets.UTF_8).length);
        return values;
    }

    private static String imagesJson(CampusNotice notice) {
        JSONArray images = new JSONArray();
        for (String url : notice.imageUrls) images.put(url);
        return images.toString();
    }

    private static String attachmentsJson(CampusNotice notice) {
        JSONArray attachments = new JSONArray();
        try {
            for (CampusNotice.Attachment attachment : notice.attachments) {
                JSONObject object = new JSONObject();
                object.put("name", attachment.name);
                object.put("url", attachment.url);
                object.put("mimeType", attachment.mimeType);
                attachments.put(object);
            }
        } catch (JSONException e) {
            // A JSON failure on any attachment rejects the whole notice, and within upsert this
            // rolls back the batch.
            throw new IllegalArgumentException("Invalid attachment", e);
        }
        return attachments.toString();
    }

    private static CachedNotice decode(SQLiteDatabase db, Cursor cursor) {
        // Expects a cursor with LIGHT_COLUMNS. The large columns and the tags come from further
        // queries for each notice, so decoding a page costs several queries per row.
        NoticeKey key = NoticeKey.stored(string(cursor, "source"), string(cursor, "stable_id"));
        boolean cached = number(cursor, "body_cached") == 1;
        try {
            List<String> images = new ArrayList<>();
            JSONArray imageArray = new JSONArray(readText(db, key, "images_json"));
            for (int i = 0; i < imageArray.length(); i++) images.add(imageArray.getString(i));
            List<CampusNotice.Attachment> attachments = new ArrayList<>();
            JSONArray attachmentArray = new JSONArray(readText(db, key, "attachments_json"));
            for (int i = 0; i < attachmentArray.length(); i++) {
                JSONObject object = attachmentArray.getJSONObject(i);
                attachments.add(new CampusNotice.Attachment(object.getString("name"),
                        object.getString("url"), object.getString("mimeType")));
            }
            CampusNotice notice = new CampusNotice(key,
                    string(cursor, "title"), number(cursor, "published_ms"),
                    cached ? readText(db, key, "body_html") : "",
                    string(cursor, "original_url"), images, attachments);
            return new CachedNotice(notice, number(cursor, "is_read") == 1,
                    number(cursor, "is_later") == 1, number(cursor, "refreshed_ms"), cached,
                    tags(db, key));
        } catch (JSONException e) {
            throw new IllegalStateException("Corrupt resource metadata", e);
        }
    }

    // Reads a large text column in fixed-size substr() chunks to stay below cursor window limits.
    private static String readText(SQLiteDatabase db, NoticeKey key, String column) {
        // The column name is joined into the SQL text, so only these four names are accepted.
        if (!Arrays.asList("body_html", "body_text", "images_json", "attachments_json").contains(column)) {
            throw new IllegalArgumentException("Unexpected content column");
        }
        // SQLite substr counts characters for text and its start index is 1-based.
        int chunk = 128 * 1024;
        StringBuilder result = new StringBuilder();
        int offset = 1;
        while (true) {
            String part;
            try (Cursor c = db.rawQuery("SELECT substr(" + column + ",?,?) FROM campus_notices WHERE source=? AND stable_id=?",
                    new String[]{Integer.toString(offset), Integer.toString(chunk), key.source, key.stableId})) {
                // A missing row reads as "".
                if (!c.moveToFirst()) return "";
                part = c.getString(0);
            }
            result.append(part);
            // Compares code points because substr counts characters, not UTF-16 units. A short
            // chunk marks the end. Example: 300000 characters read as 131072, 131072 and 37856,
            // then it stops; an exact multiple ends on an extra empty read.
            if (part.codePointCount(0, part.length()) < chunk) return result.toString();
            offset += chunk;
        }
    }

    private static String string(Cursor cursor, String name) {
        // getColumnIndexOrThrow throws if the cursor lacks the column, which catches a decode over
        // the wrong projection.
        return cursor.getString(cursor.getColumnIndexOrThrow(name));
    }

    private static long number(Cursor cursor, String name) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(name));
    }

    private static String[] keyArgs(NoticeKey key) {
        // Every key-based query passes through here, so a null key fails with
        // IllegalArgumentException before any SQL runs.
        if (key == null) throw new IllegalArgumentException("Missing key");
        return new String[]{key.source, key.stableId};
    }

    private static String databaseName(String localProfileId) {
        NoticeKey.requireText(localProfileId, "localProfileId");
        try {
            // The file name has 64 hex digits and does not contain the raw profile id. Masking
            // with 0xff formats negative bytes as two digits.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(localProfileId.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return "campus-notices-" + hex + ".db";
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this branch is not expected
            // to run.
            throw new AssertionError(e);
        }
    }

    private static final class Selection {
        /**
         * sql and values must grow together, one value per "?" in order, because args() binds them
         * by position.
         */
        final StringBuilder sql = new StringBuilder("1=1");
        final List<String> values = new ArrayList<>();

        String[] args() {
            return values.toArray(new String[0]);
        }
    }
}
