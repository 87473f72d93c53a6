/*
 * Sorts cached notices into a fixed set of topics by matching substrings in their lowercased title
 * and stripped body, then scores and ranks them for one profile. decision adds up points from
 * priority-word hits, overlap with the profile's topics, stored per-topic feedback that fades over
 * time, audience mentions and recency, and returns the score with a reason string. A score of
 * Integer.MIN_VALUE means the notice must be hidden, and sort drops it. Feedback is saved as JSON
 * in a private preference file under the profile's key, and it is read and written while holding
 * KeywordRules.LOCK.
 */
package org.zenrilix.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zenrilix.notices.CachedNotice;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecommendationEngine {
    /**
     * TERMS row i holds the terms for TOPICS.get(i), so both must keep the same length and order;
     * topic strings are also the keys used in stored feedback JSON.
     */
    public static final List<String> TOPICS = Collections.unmodifiableList(Arrays.asList("教学教务", "奖助评优", "志愿实践", "就业招聘", "科研竞赛", "行政公示", "生活服务"));
    /**
     * Thirty days in milliseconds; feedback saved longer ago than this is ignored completely.
     */
    private static final long DECAY_MS = 30L * 24L * 60L * 60L * 1000L;
    /**
     * Terms are matched with String.contains against normalized text but are not normalized
     * themselves, so any Latin letters added here must be lowercase to ever match; a short term
     * also matches inside longer words.
     */
    private static final String[][] TERMS = {
            {"教务", "教学", "选课", "考试", "课程", "学籍", "培养", "学分", "毕业", "补考"},
            {"奖学金", "助学", "资助", "评优", "评奖", "荣誉", "困难补助"},
            {"志愿", "社会实践", "实践活动", "支教", "公益"},
            {"招聘", "就业", "实习", "宣讲会", "双选会", "求职"},
            {"科研", "竞赛", "比赛", "项目申报", "创新创业", "学术", "讲座", "论坛", "大讲堂"},
            {"公示", "任职", "任免", "采购", "招标", "干部", "行政", "聘任"},
            {"后勤", "食堂", "宿舍", "校园卡", "停水", "停电", "维修", "生活", "体检", "校车"}
    };

    private RecommendationEngine() {
    }

    /**
     * Rows are scanned in index order, so the set keeps TOPICS order; the break stops a row after
     * its first hit, so each topic is added at most once. A notice with no hits gets an empty set.
     */
    public static Set<String> topics(CachedNotice notice) {
        String text = text(notice);
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (int i = 0; i < TERMS.length; i++) {
            for (String term : TERMS[i]) {
                if (text.contains(term)) {
                    result.add(TOPICS.get(i));
                    break;
                }
            }
        }
        return Collections.unmodifiableSet(result);
    }

    public static boolean matchesTopic(CachedNotice notice, String topic) {
        return topics(notice).contains(topic);
    }

    /**
     * Loads the profile, rules and feedback on every call; sort loads them once for a whole list.
     */
    public static int score(Context context, String profileName, CachedNotice notice) {
        Decision decision = decision(
                notice,
                PreferenceProfile.load(context, profileName),
                KeywordRules.load(context, profileName),
                feedbackValues(context, profileName),
                System.currentTimeMillis()
        );
        return decision.score;
    }

    public static String reason(Context context, String profileName, CachedNotice notice) {
        Decision decision = decision(
                notice,
                PreferenceProfile.load(context, profileName),
                KeywordRules.load(context, profileName),
                feedbackValues(context, profileName),
                System.currentTimeMillis()
        );
        return decision.reason;
    }

    /**
     * Notices scored Integer.MIN_VALUE (unreadable rules or a blocked word) are left out; the rest
     * are ordered by score descending, and ties put the newest publishedAtMillis first. For
     * example, two notices both at 76 are ordered by publish time.
     */
    public static List<CachedNotice> sort(Context context, String profileName, List<CachedNotice> source) {
        PreferenceProfile profile = PreferenceProfile.load(context, profileName);
        KeywordRules rules = KeywordRules.load(context, profileName);
        Map<String, Integer> feedback = feedbackValues(context, profileName);
        long now = System.currentTimeMillis();
        ArrayList<CachedNotice> result = new ArrayList<>();
        // Keyed by object identity, so notices that compare equal still keep their own score, and
        // the comparator never recomputes a decision.
        IdentityHashMap<CachedNotice, Integer> scores = new IdentityHashMap<>();
        for (CachedNotice notice : source) {
            Decision decision = decision(notice, profile, rules, feedback, now);
            if (decision.score == Integer.MIN_VALUE) {
                continue;
            }
            result.add(notice);
            scores.put(notice, decision.score);
        }
        result.sort((left, right) -> {
            int byScore = Integer.compare(scores.get(right), scores.get(left));
            if (byScore != 0) {
                return byScore;
            }
            return Long.compare(right.content.publishedAtMillis, left.content.publishedAtMillis);
        });
        return result;
    }

    /**
     * Returns the first matching priority word; otherwise, if theme alerts are on, a topic label
     * for the first followed topic in TOPICS order; otherwise an empty string, which is also the
     * result for unreadable rules or a blocked notice. Priority words are checked against title
     * and body together here.
     */
    public static String priorityReason(Context context, String profileName, CachedNotice notice, KeywordRules rules) {
        if (rules.loadFailed || blocked(notice, rules)) {
            return "";
        }
        String word = match(text(notice), rules.hasPriority() ? rules.priorityWords : Collections.emptyList());
        if (!word.isEmpty()) {
            return word;
        }
        PreferenceProfile profile = PreferenceProfile.load(context, profileName);
        if (!profile.loadFailed && profile.themeAlerts) {
            for (String topic : topics(notice)) {
                if (profile.topics.contains(topic)) {
                    return "主题：" + topic;
                }
            }
        }
        return "";
    }

    /**
     * Points: a priority word in the title gives 70, otherwise a priority word anywhere gives 35;
     * each followed topic gives 20, capped at 40; feedback gives 3 per unit, clamped to ±12; an
     * audience mention gives 5; age up to one day gives 6, up to three days gives 3. Example: a
     * title hit, one followed topic, feedback sum 1, posted two hours ago gives 70+20+3+6=99.
     */
    static Decision decision(
            CachedNotice notice,
            PreferenceProfile profile,
            KeywordRules rules,
            Map<String, Integer> feedback,
            long now
    ) {
        if (rules.loadFailed) {
            return new Decision(Integer.MIN_VALUE, "规则暂时无法读取");
        }
        if (blocked(notice, rules)) {
            return new Decision(Integer.MIN_VALUE, "命中屏蔽规则");
        }
        String title = normalize(notice.content.title);
        String text = text(notice);
        int score = 0;
        String reason = "新近通知，供你发现";
        // match normalizes each word before searching, but it returns the word as configured, so
        // the reason shows the user's own spelling.
        String titleWord = match(title, rules.hasPriority() ? rules.priorityWords : Collections.emptyList());
        if (!titleWord.isEmpty()) {
            score += 70;
            reason = "标题匹配关注词：" + titleWord;
        } else {
            String contentWord = match(text, rules.hasPriority() ? rules.priorityWords : Collections.emptyList());
            if (!contentWord.isEmpty()) {
                score += 35;
                reason = "匹配关注词：" + contentWord;
            }
        }

        // The reason changes only while no keyword points were added; score does not change inside
        // the loop, so the last followed topic in TOPICS order becomes the reason.
        int topicMatches = 0;
        int feedbackSum = 0;
        for (String topic : topics(notice)) {
            if (profile.topics.contains(topic)) {
                topicMatches++;
                if (score == 0) {
                    reason = "你关注的主题：" + topic;
                }
            }
            // Values in feedback are already decayed; when learning is off they add nothing,
            // though topic points still count.
            if (profile.learningEnabled) {
                feedbackSum += feedback.getOrDefault(topic, 0);
            }
        }
        score += Math.min(40, topicMatches * 20);
        // Example: sum -5 gives -15, clamped to -12.
        int feedbackScore = Math.max(-12, Math.min(12, feedbackSum * 3));
        score += feedbackScore;
        // This holds when the score so far equals the feedback points alone, with no keyword or
        // topic points (sum 2 gives score 6; sum 5 or more gives the capped 12).
        if (score == feedbackScore && feedbackSum > 0) {
            reason = "根据你对同类通知的反馈";
        }
        // The audience reason replaces the earlier one only when these 5 points are the only
        // points so far.
        if (!profile.audience.equals("未选择") && audienceMatches(text, profile.audience)) {
            score += 5;
            if (score == 5) {
                reason = "提及你选择的适用对象";
            }
        }

        // Small boost for notices published within the last one or three days.
        long age = now - notice.content.publishedAtMillis;
        // A negative age (publish time later than now) gets no recency boost; 30 hours old gets 3.
        if (age >= 0L && age <= 24L * 60L * 60L * 1000L) {
            score += 6;
        } else if (age >= 0L && age <= 72L * 60L * 60L * 1000L) {
            score += 3;
        }
        return new Decision(score, reason);
    }

    /**
     * Any audience value other than the two checked here falls back to the last pair of terms.
     */
    private static boolean audienceMatches(String text, String audience) {
        if (audience.equals("研究生")) {
            return text.contains("研究生") || text.contains("硕士") || text.contains("博士");
        }
        if (audience.equals("教职工")) {
            return text.contains("教职工") || text.contains("教师") || text.contains("教工");
        }
        return text.contains("本科生") || text.contains("本科");
    }

    /**
     * Blocked words are searched in the full title and body text, not only in the title.
     */
    public static boolean blocked(CachedNotice notice, KeywordRules rules) {
        return rules.hasBlocked() && !match(text(notice), rules.blockedWords).isEmpty();
    }

    /**
     * Lowercases only ASCII A–Z and keeps the length; full-width letters and CJK characters stay
     * as they are, so matching ignores case for ASCII only.
     */
    private static String normalize(String value) {
        StringBuilder builder = new StringBuilder(value);
        for (int index = 0; index < builder.length(); index++) {
            char ch = builder.charAt(index);
            if (ch >= 'A' && ch <= 'Z') {
                builder.setCharAt(index, (char) (ch + ('a' - 'A')));
            }
        }
        return builder.toString();
    }

    /**
     * The body is included only when it is cached; script and style blocks are removed before
     * Html.fromHtml so their code is not matched, and non-breaking spaces become plain spaces. The
     * newline keeps title and body words from running together.
     */
    private static String text(CachedNotice notice) {
        String body = notice.bodyCached
                ? Html.fromHtml(notice.content.bodyHtml.replaceAll("(?is)<(script|style)\\b[^>]*>.*?</\\1\\s*>", "")).toString().replace('\u00a0', ' ').trim()
                : "";
        return normalize(notice.content.title + '\n' + body);
    }

    /**
     * The first word in list order wins; an empty string means no match.
     */
    private static String match(String text, List<String> words) {
        for (String word : words) {
            if (text.contains(normalize(word))) {
                return word;
            }
        }
        return "";
    }

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("recommendation-feedback", Context.MODE_PRIVATE);
    }

    private static String key(String profileName) {
        return PreferenceProfile.key(profileName);
    }

    /**
     * Each topic of the notice moves by one step in the chosen direction, clamped to ±4. Every
     * topic is rewritten from the already-decayed values with a new time, so the decay restarts
     * for all of them. Example: 4 saved 15 days ago reads as 2, and positive feedback saves 3 now.
     * Returns false if learning is off, the profile is unreadable, the notice has no topic, or the
     * commit fails.
     */
    public static boolean feedback(Context context, String profileName, CachedNotice notice, boolean positive) {
        synchronized (KeywordRules.LOCK) {
            PreferenceProfile profile = PreferenceProfile.load(context, profileName);
            if (!profile.learningEnabled || profile.loadFailed) {
                return false;
            }
            Set<String> topics = topics(notice);
            if (topics.isEmpty()) {
                return false;
            }
            Map<String, Integer> values = feedbackValues(context, profileName);
            long now = System.currentTimeMillis();
            try {
                JSONObject object = new JSONObject().put("version", 1).put("time", now);
                JSONObject adjusted = new JSONObject();
                for (String topic : TOPICS) {
                    int value = values.getOrDefault(topic, 0);
                    if (topics.contains(topic)) {
                        value = Math.max(-4, Math.min(4, value + (positive ? 1 : -1)));
                    }
                    adjusted.put(topic, value);
                }
                object.put("values", adjusted);
                return store(context).edit().putString(key(profileName), object.toString()).commit();
            } catch (JSONException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    public static boolean resetFeedback(Context context, String profileName) {
        synchronized (KeywordRules.LOCK) {
            return store(context).edit().remove(key(profileName)).commit();
        }
    }

    /**
     * Returns an empty map, so every topic reads as 0, when nothing is stored, the JSON is over
     * 4096 characters, the time is in the future or at least 30 days old, or parsing fails.
     */
    private static Map<String, Integer> feedbackValues(Context context, String profileName) {
        synchronized (KeywordRules.LOCK) {
            HashMap<String, Integer> result = new HashMap<>();
            try {
                String stored = store(context).getString(key(profileName), null);
                if (stored == null || stored.length() > 4096) {
                    return result;
                }
                JSONObject object = new JSONObject(stored);
                long age = System.currentTimeMillis() - object.getLong("time");
                if (age < 0L || age >= DECAY_MS) {
                    return result;
                }
                JSONObject values = object.getJSONObject("values");
                // Stored feedback fades linearly to zero over the decay period.
                double remaining = 1.0D - age / (double) DECAY_MS;
                for (String topic : TOPICS) {
                    int value = Math.max(-4, Math.min(4, values.optInt(topic, 0)));
                    result.put(topic, (int) Math.round(value * remaining));
                }
            } catch (RuntimeException | JSONException ignored) {
            }
            return result;
        }
    }

    /**
     * Holds a score together with the text explaining it; Integer.MIN_VALUE as the score means the
     * notice is hidden.
     */
    static final class Decision {
        final int score;
        final String reason;

        Decision(int score, String reason) {
            this.score = score;
            this.reason = reason;
        }
    }
}
