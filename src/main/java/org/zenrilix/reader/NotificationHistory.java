package org.zenrilix.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.zenrilix.notices.NoticeKey;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bounded, account-scoped decision journal without notice titles or bodies. */
public final class NotificationHistory {
    public enum Reason {
        REFRESH,
        NO_NEW_ITEMS,
        FOREGROUND_ONLY,
        ACCOUNT_CHANGED,
        MISSING,
        ALREADY_READ,
        BLOCKED,
        APP_DISABLED,
        PERMISSION_DENIED,
        SYSTEM_DISABLED,
        CHANNEL_DISABLED,
        RULES_ERROR,
        NORMAL_SUBMITTED,
        PRIORITY_SUBMITTED,
        POST_FAILED,
        SESSION_SUBMITTED,
        SESSION_ALREADY_REMINDED,
        BACKGROUND_DISABLED,
        WIFI_REQUIRED,
        JOB_STOPPED,
        INTERNAL_ERROR,
        INITIAL_SYNC,
        ALREADY_DELIVERED
    }

    public static final int MAX_ENTRIES = 200;
    public static final long MAX_AGE_MS = 14L * 24 * 60 * 60 * 1000;
    private static final Object LOCK = new Object();

    private NotificationHistory() {
    }

    public static final class Entry {
        public final long timeMillis;
        public final Reason reason;
        public final String noticeHash;
        public final String ruleHash;
        public final String matchedWord;
        public final String status;
        public final String channel;
        public final int saved;
        public final int added;
        public final int failed;
        public final boolean background;

        Entry(long timeMillis,
              Reason reason,
              String noticeHash,
              String ruleHash,
              String matchedWord,
              String status,
              String channel,
              int saved,
              int added,
              int failed,
              boolean background) {
            this.timeMillis = timeMillis;
            this.reason = reason;
            this.noticeHash = noticeHash;
            this.ruleHash = ruleHash;
            this.matchedWord = matchedWord;
            this.status = status;
            this.channel = channel;
            this.saved = saved;
            this.added = added;
            this.failed = failed;
            this.background = background;
        }
    }

    public static void record(Context context, String profileId, Reason reason, NoticeKey key,
                              KeywordRules rules, String matchedWord, String channel) {
        if (!validProfile(profileId)) {
            return;
        }
        appendSafely(context, profileId, new Entry(System.currentTimeMillis(), reason,
                key == null ? "" : digest(key.source + '\u0000' + key.stableId),
                rules == null ? "" : digest(rules.fingerprint()),
                matchedWord == null ? "" : matchedWord, "", channel == null ? "" : channel, 0, 0, 0, false));
    }

    public static void refresh(Context context, CampusSyncEngine.Result result, boolean background) {
        if (!validProfile(result.profile)) {
            return;
        }
        appendSafely(context, result.profile, new Entry(System.currentTimeMillis(), Reason.REFRESH, "", "", "",
                result.status.name(), "", result.saved, result.newCount, result.failed, background));
        if (result.insertedKeys.isEmpty()) {
            if (result.status == CampusSyncEngine.Status.SUCCESS || result.status == CampusSyncEngine.Status.PARTIAL) {
                record(context, result.profile, Reason.NO_NEW_ITEMS, null, null, null, null);
            }
            return;
        }
        if (background) {
            return;
        }
        Set<NoticeKey> keys = new LinkedHashSet<>(result.insertedKeys);
        for (NoticeKey key : keys) {
            record(context, result.profile, Reason.FOREGROUND_ONLY, key, null, null, null);
        }
    }

    private static void appendSafely(Context context, String profileId, Entry rawEntry) {
        try {
            append(context, profileId, rawEntry, System.currentTimeMillis());
        } catch (RuntimeException e) {
            Log.w("CampusNotify", "Decision journal unavailable");
        }
    }

    static void append(Context context, String profileId, Entry rawEntry, long nowMillis) {
        requireProfile(profileId);
        validate(rawEntry);
        synchronized (LOCK) {
            List<Entry> entries;
            try {
                entries = decode(prefs(context).getString(profileId, "[]"), nowMillis);
            } catch (IllegalStateException ignored) {
                entries = new ArrayList<>();
            }
            entries.add(0, rawEntry);
            List<Entry> retained = retain(entries, nowMillis);
            if (!prefs(context).edit().putString(profileId, encode(retained)).commit()) {
                throw new IllegalStateException("Journal write failed");
            }
        }
    }

    public static List<Entry> read(Context context, String profileId) {
        requireProfile(profileId);
        synchronized (LOCK) {
            List<Entry> entries = decode(prefs(context).getString(profileId, "[]"), System.currentTimeMillis());
            prefs(context).edit().putString(profileId, encode(entries)).apply();
            return Collections.unmodifiableList(entries);
        }
    }

    public static boolean clear(Context context, String profileId) {
        requireProfile(profileId);
        synchronized (LOCK) {
            return prefs(context).edit().remove(profileId).commit();
        }
    }

    static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    static boolean validProfile(String profileId) {
        return profileId != null && (profileId.equals("local") || profileId.matches("campus:[a-f0-9]{64}"));
    }

    private static void requireProfile(String profileId) {
        if (!validProfile(profileId)) {
            throw new IllegalArgumentException("Invalid journal owner");
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("notification-history", Context.MODE_PRIVATE);
    }

    private static List<Entry> retain(List<Entry> entries, long nowMillis) {
        List<Entry> output = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.timeMillis <= nowMillis && entry.timeMillis >= Math.max(0, nowMillis - MAX_AGE_MS)) {
                output.add(entry);
            }
            if (output.size() == MAX_ENTRIES) {
                break;
            }
        }
        return output;
    }

    private static void validate(Entry entry) {
        if (entry.timeMillis < 0 || entry.reason == null
                || !entry.noticeHash.isEmpty() && !entry.noticeHash.matches("[a-f0-9]{64}")
                || !entry.ruleHash.isEmpty() && !entry.ruleHash.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid journal record");
        }
        if (!entry.status.isEmpty()) {
            CampusSyncEngine.Status.valueOf(entry.status);
        }
        if (!Arrays.asList("", "normal", "priority", "session").contains(entry.channel)
                || entry.saved < 0 || entry.added < 0 || entry.failed < 0) {
            throw new IllegalArgumentException("Invalid journal metadata");
        }
        if (entry.matchedWord.codePointCount(0, entry.matchedWord.length()) > 100) {
            throw new IllegalArgumentException("Word too long");
        }
        for (int i = 0; i < entry.matchedWord.length(); i++) {
            if (Character.isISOControl(entry.matchedWord.charAt(i))) {
                throw new IllegalArgumentException("Invalid word");
            }
        }
    }

    private static String encode(List<Entry> entries) {
        try {
            JSONArray array = new JSONArray();
            for (Entry entry : entries) {
                array.put(new JSONObject().put("time", entry.timeMillis)
                        .put("reason", entry.reason.name()).put("notice", entry.noticeHash)
                        .put("rule", entry.ruleHash).put("word", entry.matchedWord)
                        .put("status", entry.status).put("channel", entry.channel)
                        .put("saved", entry.saved).put("added", entry.added)
                        .put("failed", entry.failed).put("background", entry.background));
            }
            return array.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Entry> decode(String raw, long nowMillis) {
        try {
            if (raw == null || raw.length() > 256000) {
                throw new JSONException("Journal too large");
            }
            JSONArray array = new JSONArray(raw);
            if (array.length() > MAX_ENTRIES) {
                throw new JSONException("Too many journal entries");
            }
            List<Entry> entries = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Entry entry = new Entry(object.getLong("time"), Reason.valueOf(object.getString("reason")),
                        object.getString("notice"), object.getString("rule"), object.getString("word"),
                        object.getString("status"), object.getString("channel"), object.getInt("saved"),
                        object.getInt("added"), object.getInt("failed"), object.getBoolean("background"));
                validate(entry);
                entries.add(entry);
            }
            return retain(entries, nowMillis);
        } catch (JSONException | IllegalArgumentException e) {
            throw new IllegalStateException("Journal cannot be read", e);
        }
    }

    public static String reasonText(Reason reason) {
        switch (reason) {
            case REFRESH:
                return "刷新检查";
            case NO_NEW_ITEMS:
                return "没有新的通知身份，未重复提醒";
            case FOREGROUND_ONLY:
                return "前台新增已显示在列表，不另发后台提醒";
            case ACCOUNT_CHANGED:
                return "账号已变化，本次没有提醒";
            case MISSING:
                return "记录已不存在";
            case ALREADY_READ:
                return "已读，未提醒";
            case BLOCKED:
                return "命中屏蔽规则，未提醒";
            case APP_DISABLED:
                return "应用内提醒已关闭";
            case PERMISSION_DENIED:
                return "未授予通知权限";
            case SYSTEM_DISABLED:
                return "系统已关闭应用通知";
            case CHANNEL_DISABLED:
                return "该通知渠道已关闭";
            case RULES_ERROR:
                return "规则或缓存无法读取，已停止提醒";
            case NORMAL_SUBMITTED:
                return "普通提醒已提交系统";
            case PRIORITY_SUBMITTED:
                return "优先提醒已提交系统";
            case POST_FAILED:
                return "提交系统失败";
            case SESSION_SUBMITTED:
                return "连接提醒已提交系统";
            case SESSION_ALREADY_REMINDED:
                return "连接提醒已合并，不重复发送";
            case INITIAL_SYNC:
                return "首次同步建立基线，未批量提醒历史通知";
            case ALREADY_DELIVERED:
                return "该通知已经提醒，未重复发送";
            case BACKGROUND_DISABLED:
                return "后台刷新已关闭";
            case WIFI_REQUIRED:
                return "等待 Wi-Fi，未请求网络";
            case JOB_STOPPED:
                return "系统停止本次后台任务";
            default:
                return "本次后台检查未完成";
        }
    }

    public static String statusText(String status) {
        try {
            switch (CampusSyncEngine.Status.valueOf(status)) {
                case SUCCESS:
                    return "成功";
                case PARTIAL:
                    return "部分完成";
                case BUSY:
                    return "已有刷新任务";
                case NO_PROFILE:
                    return "尚未选择账号";
                case TUNNEL_REQUIRED:
                    return "校园通道未就绪";
                case PORTAL_LOGIN_REQUIRED:
                    return "门户需要登录";
                case ACCOUNT_CHANGED:
                    return "账号已变化";
                case CANCELLED:
                    return "已取消或超时";
                case NETWORK_ERROR:
                    return "网络或本地处理失败";
                default:
                    return "门户页面暂不兼容";
            }
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }
}
