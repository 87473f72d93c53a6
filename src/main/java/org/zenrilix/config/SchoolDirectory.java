package org.zenrilix.config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of schools as JSON: {"format":"campus-reader-directory","version":1,"schools":[{"name":...,
 * plus the site fields of a campus-reader-site file}, ...]}, UTF-8, at most 256 KiB.
 */
public final class SchoolDirectory {
    private static final int MAX_BYTES = 256 * 1024;

    /** One school: its display name and its site. */
    public static final class Entry {
        public final String name;
        public final CampusSite.Profile profile;

        private Entry(String name, CampusSite.Profile profile) {
            this.name = name;
            this.profile = profile;
        }
    }

    public final List<Entry> schools;

    private SchoolDirectory(List<Entry> schools) {
        this.schools = Collections.unmodifiableList(schools);
    }

    public static String readText(InputStream in) throws IOException {
        return CampusConfigImport.readUtf8(in, MAX_BYTES, "学校目录超过 256 KiB");
    }

    /** Any invalid school rejects the whole directory. */
    public static SchoolDirectory parse(String json) {
        if (json == null || json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new IllegalArgumentException("学校目录为空或超过 256 KiB");
        }
        List<Entry> schools = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(json.trim());
            if (!"campus-reader-directory".equals(root.optString("format"))
                    || root.optInt("version", -1) != 1) {
                throw new IllegalArgumentException("不支持的学校目录格式或版本");
            }
            JSONArray list = root.getJSONArray("schools");
            for (int i = 0; i < list.length(); i++) {
                JSONObject school = list.getJSONObject(i);
                String name = school.optString("name").trim();
                if (name.isEmpty()) throw new IllegalArgumentException("第 " + (i + 1) + " 所学校缺少名称");
                try {
                    schools.add(new Entry(name, CampusSite.create(school.optString("domain"),
                            school.optString("vpn_url"), school.optString("portal_list_url"),
                            school.optString("login_url"))));
                } catch (IllegalArgumentException invalid) {
                    throw new IllegalArgumentException(name + "：" + invalid.getMessage());
                }
            }
        } catch (JSONException invalid) {
            throw new IllegalArgumentException("学校目录不是有效的 JSON");
        }
        if (schools.isEmpty()) throw new IllegalArgumentException("学校目录中没有学校");
        return new SchoolDirectory(schools);
    }

    /** The address to download a directory from: HTTPS with a host, no account or fragment. */
    public static String downloadUrl(String raw) {
        String url = raw == null ? "" : raw.trim();
        if (url.isEmpty() || url.length() > 4096) throw new IllegalArgumentException("请输入目录地址");
        try {
            URI uri = new URI(url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
                throw new IllegalArgumentException("目录地址须使用 HTTPS");
            }
            if (uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
                throw new IllegalArgumentException("目录地址不能包含账号或片段");
            }
            return url;
        } catch (URISyntaxException invalid) {
            throw new IllegalArgumentException("目录地址格式不正确");
        }
    }

    /** Schools whose name or domain contains the query, ignoring case; all for an empty query. */
    public List<Entry> search(String query) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Entry> matches = new ArrayList<>();
        for (Entry entry : schools) {
            if (entry.name.toLowerCase(Locale.ROOT).contains(needle) || entry.profile.domain.contains(needle)) {
                matches.add(entry);
            }
        }
        return matches;
    }
}
