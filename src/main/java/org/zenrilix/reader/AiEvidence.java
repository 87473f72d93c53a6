package org.zenrilix.reader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zenrilix.notices.SummaryInput;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a notice and the library passages that best match it into numbered source units, and
 * builds from them the exact user message sent to the model. Quotes in an answer are checked
 * against these units.
 */
final class AiEvidence {
    private static final int MESSAGE_LIMIT = 22000;
    private static final int POLICY_UNITS = 6;

    private AiEvidence() {}

    static Snapshot build(SummaryInput input, PolicyLibrary.Snapshot library, List<String> categories) {
        List<Unit> units = new ArrayList<>();
        units.add(new Unit("N0", "notice", input.title, 0, 0, 0, input.title, "通知标题", input.title));
        int paragraph = 0, at = 0;
        for (String line : input.bodyText.split("\n")) {
            int start = input.bodyText.indexOf(line, at);
            at = start + line.length();
            String text = line.trim();
            if (text.isEmpty()) continue;
            paragraph++;
            units.add(new Unit("N" + paragraph, "notice", text, start + line.indexOf(text), paragraph, 0,
                    input.title, "通知正文", input.bodyText));
        }
        Set<String> notice = bigrams(input.title + "\n" + input.bodyText);
        List<Unit> candidates = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (PolicyLibrary.Document document : library.documents) {
            for (int page = 0; page < document.pages.size(); page++) {
                String pageText = document.pages.get(page);
                int number = 0, from = 0;
                for (String line : pageText.split("\n")) {
                    int start = pageText.indexOf(line, from);
                    from = start + line.length();
                    String text = line.trim();
                    if (text.isEmpty()) continue;
                    number++;
                    int score = 0;
                    for (String pair : bigrams(text)) if (notice.contains(pair)) score++;
                    if (score < 2 || text.length() > 800) continue;
                    int index = 0;
                    while (index < scores.size() && scores.get(index) >= score) index++;
                    scores.add(index, score);
                    candidates.add(index, new Unit("", "policy", text, start + line.indexOf(text), number, page + 1,
                            document.title, meta(document), pageText));
                }
            }
        }
        Snapshot snapshot = new Snapshot(units, categories, library.revision);
        for (Unit candidate : candidates) {
            if (snapshot.policyCount() == POLICY_UNITS) break;
            Unit unit = new Unit("P" + (snapshot.policyCount() + 1), candidate.kind, candidate.text, candidate.start,
                    candidate.paragraph, candidate.page, candidate.title, candidate.meta, candidate.sourceText);
            List<Unit> wider = new ArrayList<>(snapshot.units);
            wider.add(unit);
            Snapshot next = new Snapshot(wider, categories, library.revision);
            // Passages are added in order of relevance while the message stays within the limit.
            if (next.exactText.length() <= MESSAGE_LIMIT) snapshot = next;
        }
        return snapshot;
    }

    private static String meta(PolicyLibrary.Document document) {
        return "状态：" + document.status + "；版本：" + known(document.version) + "；发布单位：" + known(document.issuer)
                + "；生效：" + known(document.validFrom) + " 至 " + known(document.validUntil)
                + "；适用范围：" + known(document.scope) + "；来源：" + known(document.sourceLabel);
    }

    private static String known(String value) { return value.isEmpty() ? "未填写" : value; }

    /** Character pairs without spaces or punctuation, the unit of relevance for Chinese text. */
    private static Set<String> bigrams(String text) {
        Set<String> pairs = new HashSet<>();
        for (int i = 0; i + 1 < text.length(); i++) {
            if (Character.isLetterOrDigit(text.charAt(i)) && Character.isLetterOrDigit(text.charAt(i + 1))) {
                pairs.add(text.substring(i, i + 2));
            }
        }
        return pairs;
    }

    static final class Snapshot {
        final List<Unit> units;
        final Collection<String> categories;
        final long libraryRevision;
        final String exactText;
        private final Map<String, Unit> byId = new LinkedHashMap<>();

        private Snapshot(List<Unit> units, List<String> categories, long libraryRevision) {
            this.units = Collections.unmodifiableList(units);
            this.categories = Collections.unmodifiableSet(new LinkedHashSet<>(categories));
            this.libraryRevision = libraryRevision;
            for (Unit unit : units) byId.put(unit.id, unit);
            try {
                JSONArray values = new JSONArray();
                for (Unit unit : units) {
                    JSONObject value = new JSONObject().put("id", unit.id).put("kind", unit.kind);
                    if (unit.kind.equals("policy")) value.put("title", unit.title).put("page", unit.page).put("meta", unit.meta);
                    values.put(value.put("paragraph", unit.paragraph).put("text", unit.text));
                }
                exactText = new JSONObject().put("title", units.get(0).text).put("source_units", values)
                        .put("allowed_tags", new JSONArray(this.categories)).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        Unit unit(String id) { return byId.get(id); }

        int policyCount() {
            int count = 0;
            for (Unit unit : units) if (unit.kind.equals("policy")) count++;
            return count;
        }

        /** Ties a cached result to the service config and to the exact material sent. */
        String cacheHash(String configHash) {
            return SummaryInput.hash(configHash + "\0" + exactText);
        }
    }

    static final class Unit {
        final String id, kind, text, title, meta, sourceText;
        final int start, paragraph, page;

        private Unit(String id, String kind, String text, int start, int paragraph, int page,
                     String title, String meta, String sourceText) {
            this.id = id;
            this.kind = kind;
            this.text = text;
            this.start = start;
            this.paragraph = paragraph;
            this.page = page;
            this.title = title;
            this.meta = meta;
            this.sourceText = sourceText;
        }
    }
}
