package org.zenrilix.reader;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.zenrilix.notices.CampusNoticeStore;
import org.zenrilix.notices.SummaryInput;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One profile's local library of policy texts the user imported, kept in a no-backup file with a
 * revision that every change bumps. A change keeps the notice-only part of each summary and drops
 * the rest, since its policy passages may no longer be there.
 */
final class PolicyLibrary {
    static final String[] STATUSES = {"待核对", "现行有效", "已废止或失效"};
    private final Context context;
    private final String profile;
    private final AtomicFile file;

    PolicyLibrary(Context context, String profile) {
        if (profile == null || !profile.equals("local") && !profile.matches("campus:[a-f0-9]{64}"))
            throw new IllegalArgumentException("Invalid profile");
        this.context = context.getApplicationContext();
        this.profile = profile;
        file = new AtomicFile(new File(this.context.getNoBackupFilesDir(),
                "policy-library-" + SummaryInput.hash(profile) + ".json"));
    }

    Snapshot snapshot() {
        synchronized (AiSettings.LOCK) {
            if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) {
                return new Snapshot(0L, Collections.emptyList());
            }
            try (InputStream input = file.openRead()) {
                JSONObject root = new JSONObject(new String(PolicyImport.readBounded(input, 8 * 1024 * 1024), StandardCharsets.UTF_8));
                if (root.getInt("schema") != 1) throw new IllegalStateException("Library schema");
                JSONArray values = root.getJSONArray("documents");
                List<Document> documents = new ArrayList<>();
                for (int i = 0; i < values.length(); i++) {
                    JSONObject value = values.getJSONObject(i);
                    JSONArray pageValues = value.getJSONArray("pages");
                    List<String> pages = new ArrayList<>();
                    for (int p = 0; p < pageValues.length(); p++) pages.add(pageValues.getString(p));
                    documents.add(new Document(value.getString("id"), new Metadata(value.getString("title"),
                            value.getString("issuer"), value.getString("version"), value.getString("valid_from"),
                            value.getString("valid_until"), value.getString("scope"), value.getString("status"),
                            value.getString("source")), pages));
                }
                return new Snapshot(root.getLong("revision"), documents);
            } catch (Exception e) {
                throw new IllegalStateException("政策资料无法读取", e);
            }
        }
    }

    boolean isCurrent(long revision) { return snapshot().revision == revision; }

    void add(Metadata metadata, List<String> pages) {
        synchronized (AiSettings.LOCK) {
            Snapshot current = snapshot();
            List<Document> documents = new ArrayList<>(current.documents);
            if (documents.size() >= 20) throw new IllegalArgumentException("资料库最多 20 份，请先删除不用的资料");
            if (pages.isEmpty() || pages.size() > 40) throw new IllegalArgumentException("每份资料最多 40 页");
            int characters = 0;
            for (String page : pages) characters += page.length();
            if (characters > 100000) throw new IllegalArgumentException("每份资料最多 100000 字符");
            for (Document document : documents) for (String page : document.pages) characters += page.length();
            if (characters > 1000000) throw new IllegalArgumentException("资料库文字总量最多 1000000 字符，请先删除不用的资料");
            documents.add(new Document(UUID.randomUUID().toString(), metadata, new ArrayList<>(pages)));
            write(current, documents);
        }
    }

    void update(String id, Metadata metadata) {
        synchronized (AiSettings.LOCK) {
            Snapshot current = snapshot();
            List<Document> documents = new ArrayList<>();
            for (Document document : current.documents) {
                documents.add(document.id.equals(id) ? new Document(id, metadata, document.pages) : document);
            }
            write(current, documents);
        }
    }

    void delete(String id) {
        synchronized (AiSettings.LOCK) {
            Snapshot current = snapshot();
            List<Document> documents = new ArrayList<>(current.documents);
            documents.removeIf(document -> document.id.equals(id));
            write(current, documents);
        }
    }

    void clear() {
        synchronized (AiSettings.LOCK) { write(snapshot(), Collections.emptyList()); }
    }

    /**
     * Writes the new list under the next revision, then keeps each summary's notice part and
     * clears the full summaries made with the old library.
     */
    private void write(Snapshot previous, List<Document> documents) {
        FileOutputStream output = null;
        try {
            JSONArray values = new JSONArray();
            for (Document document : documents) {
                values.put(new JSONObject().put("id", document.id).put("title", document.title)
                        .put("issuer", document.issuer).put("version", document.version)
                        .put("valid_from", document.validFrom).put("valid_until", document.validUntil)
                        .put("scope", document.scope).put("status", document.status)
                        .put("source", document.sourceLabel).put("pages", new JSONArray(document.pages)));
            }
            byte[] bytes = new JSONObject().put("schema", 1).put("revision", previous.revision + 1)
                    .put("documents", values).toString().getBytes(StandardCharsets.UTF_8);
            output = file.startWrite();
            output.write(bytes);
            file.finishWrite(output);
        } catch (Exception e) {
            if (output != null) file.failWrite(output);
            throw new IllegalStateException("政策资料未能保存", e);
        }
        try (CampusNoticeStore store = new CampusNoticeStore(context, profile)) {
            AiCoreCache.preserve(store, new AiSettings(context, profile).cacheConfig(), previous);
            store.clearSummaries();
        }
        AiAutoSummaries.settingsChanged(context, profile);
    }

    static final class Metadata {
        final String title, issuer, version, validFrom, validUntil, scope, status, sourceLabel;

        Metadata(String title, String issuer, String version, String validFrom, String validUntil,
                 String scope, String status, String sourceLabel) {
            this.title = title == null ? "" : title.trim();
            this.issuer = bounded(issuer, 200, "发布单位");
            this.version = bounded(version, 100, "版本 / 文号");
            this.validFrom = date(validFrom, "生效日期");
            this.validUntil = date(validUntil, "失效日期");
            this.scope = bounded(scope, 500, "适用范围");
            this.sourceLabel = bounded(sourceLabel, 500, "来源说明");
            this.status = status;
            if (this.title.isEmpty() || this.title.length() > 200) throw new IllegalArgumentException("请填写资料标题（最多 200 字）");
            if (!Arrays.asList(STATUSES).contains(status)) throw new IllegalArgumentException("请选择效力状态");
        }

        private static String bounded(String value, int max, String label) {
            String text = value == null ? "" : value.trim();
            if (text.length() > max) throw new IllegalArgumentException(label + "最多 " + max + " 字");
            return text;
        }

        private static String date(String value, String label) {
            String text = value == null ? "" : value.trim();
            if (!text.isEmpty() && !text.matches("[0-9]{4}-(0[1-9]|1[0-2])-(0[1-9]|[12][0-9]|3[01])")) {
                throw new IllegalArgumentException(label + "请按 YYYY-MM-DD 填写，未知留空");
            }
            return text;
        }
    }

    static final class Document {
        final String id, title, issuer, version, validFrom, validUntil, scope, status, sourceLabel;
        final List<String> pages;

        Document(String id, Metadata metadata, List<String> pages) {
            this.id = id;
            title = metadata.title;
            issuer = metadata.issuer;
            version = metadata.version;
            validFrom = metadata.validFrom;
            validUntil = metadata.validUntil;
            scope = metadata.scope;
            status = metadata.status;
            sourceLabel = metadata.sourceLabel;
            this.pages = Collections.unmodifiableList(pages);
        }
    }

    static final class Snapshot {
        final long revision;
        final List<Document> documents;

        Snapshot(long revision, List<Document> documents) {
            this.revision = revision;
            this.documents = Collections.unmodifiableList(documents);
        }
    }
}
