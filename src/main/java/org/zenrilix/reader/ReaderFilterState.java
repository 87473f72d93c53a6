/*
 * Holds one account's reader filters (search text, include and exclude keyword strings, chosen tag
 * ids and an all-tags flag). It stores them as JSON in SharedPreferences under "filters:" plus the
 * account id, and turns them into a NoticeQuery.
 */
package org.zenrilix.reader;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zenrilix.notices.NoticeQuery;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReaderFilterState {
    String search = ""; String include = ""; String exclude = ""; boolean allTags; final List<Long> tags = new ArrayList<>();
    /**
     * Missing keys give empty strings, false or no tags. Malformed JSON is ignored, leaving
     * defaults or any values read before the failure.
     */
    static ReaderFilterState load(SharedPreferences preferences, String accountId) { ReaderFilterState state = new ReaderFilterState(); try { JSONObject object = new JSONObject(preferences.getString("filters:" + accountId, "{}")); state.search = object.optString("search"); state.include = object.optString("include"); state.exclude = object.optString("exclude"); state.allTags = object.optBoolean("allTags"); JSONArray values = object.optJSONArray("tags"); if (values != null) for (int i=0;i<values.length();i++) state.tags.add(values.getLong(i)); } catch (JSONException ignored) {} return state; }
    void save(SharedPreferences preferences, String accountId) { try { JSONObject object = new JSONObject(); object.put("search", search); object.put("include", include); object.put("exclude", exclude); object.put("allTags", allTags); JSONArray values = new JSONArray(); for (Long id : tags) values.put(id); object.put("tags", values); preferences.edit().putString("filters:" + accountId, object.toString()).apply(); } catch (JSONException error) { throw new IllegalStateException(error); } }
    /**
     * A mode of 1 means unread only and 2 means later only; any other mode sets neither.
     */
    NoticeQuery query(String accountId, int mode, int page) { return NoticeQuery.builder(accountId).search(search).includeKeywords(terms(include)).excludeKeywords(terms(exclude)).tagIds(tags, allTags).unreadOnly(mode == 1).laterOnly(mode == 2).page(page, 0).build(); }
    /**
     * Same as the other overload, but the builder passes through rules.apply with enabled before
     * build.
     */
    NoticeQuery query(String accountId, int mode, int page, KeywordRules rules, boolean enabled) { return rules.apply(NoticeQuery.builder(accountId).search(search).includeKeywords(terms(include)).excludeKeywords(terms(exclude)).tagIds(tags, allTags).unreadOnly(mode == 1).laterOnly(mode == 2).page(page, 0), enabled).build(); }
    /**
     * allTags alone does not count as an active filter.
     */
    boolean active() { return !search.isEmpty() || !include.isEmpty() || !exclude.isEmpty() || !tags.isEmpty(); }
    /**
     * Splits on ASCII commas, full-width commas and newlines, with runs treated as one, without
     * trimming. For example "a，b\n\n c" gives [a, b, " c"]. An empty string gives a single empty
     * term.
     */
    static List<String> terms(String raw) { return Arrays.asList(raw.split("[,，\\n]+")); }
}
