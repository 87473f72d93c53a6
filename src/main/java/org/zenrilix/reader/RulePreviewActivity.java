/*
 * Shows a read-only preview of how keyword rules sort this profile's cached notices. onCreate
 * checks that the intent's profile is the active one and decodes the rules, finishing on either
 * failure. It then builds the header and a status line and runs load on a single worker thread.
 * load counts and fetches up to 30 blocked and 30 priority matches from CampusNoticeStore and
 * builds a reason string per notice. It posts the result back to the UI thread, which draws one
 * group per list. onResume and the UI callback repeat the profile check so a switched profile
 * closes the screen.
 */
package org.zenrilix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenrilix.notices.CachedNotice;
import org.zenrilix.notices.CampusNoticeStore;
import org.zenrilix.notices.NoticeKey;
import org.zenrilix.notices.NoticeQuery;
import org.jsoup.Jsoup;

public final class RulePreviewActivity extends Activity {
    private String profile;
    /**
     * Decoded from the "rules" intent extra; an undecodable value finishes the activity before any
     * view is built.
     */
    private KeywordRules rules;
    /**
     * When true, only the blocked group is shown and the priority list is not queried.
     */
    private boolean blockedOnly;
    /**
     * One thread, so store reads stay off the UI thread; onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LinearLayout page;
    private TextView status;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        profile = getIntent().getStringExtra("profile");
        if (!ownsProfile()) {
            finish();
            return;
        }
        try {
            rules = KeywordRules.decode(getIntent().getStringExtra("rules"));
        } catch (RuntimeException ignored) {
            finish();
            return;
        }
        blockedOnly = getIntent().getBooleanExtra("blockedOnly", false);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.reader_activity_settings_list);
        ((TextView) findViewById(R.id.reader_text_action_bar_title))
                .setText(blockedOnly ? "已屏蔽内容" : "规则预览");
        TextView back = findViewById(R.id.reader_text_action_bar_left);
        back.setText("返回");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(view -> finish());
        findViewById(R.id.reader_text_action_bar_done).setVisibility(View.GONE);
        page = findViewById(R.id.reader_ll_container);
        page.setPadding(dp(20), dp(12), dp(20), dp(24));
        status = label("正在检查本地内容…", 14);
        page.addView(status);
        worker.execute(this::load);
    }

    private boolean ownsProfile() {
        if (profile == null) {
            return false;
        }
        // The running sync profile wins; when none is set, the last saved profile is used,
        // defaulting to "local".
        String current = CampusSyncEngine.currentProfile();
        if (current.isEmpty()) {
            current = getSharedPreferences("reader-local", MODE_PRIVATE)
                    .getString(ReaderPreferences.lastProfileKey(), "local");
        }
        return profile.equals(current);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!ownsProfile()) {
            finish();
        }
    }

    private void load() {
        // try-with-resources closes the store once all counts, queries and reason checks have
        // finished.
        try (CampusNoticeStore store = new CampusNoticeStore(this, profile)) {
            // Blocked words are passed as the query's priority keywords when blocking is enabled,
            // otherwise an empty list; page(30, 0) caps the list at the first 30.
            NoticeQuery blocked = NoticeQuery.builder(null)
                    .priorityKeywords(rules.blockedEnabled ? rules.blockedWords : Collections.<String>emptyList())
                    .page(30, 0)
                    .build();
            NoticeQuery priority = rules.apply(NoticeQuery.builder(null).page(30, 0), true).build();
            // The three counts cover the whole store, while the two lists below hold at most 30
            // rows each, so a count can exceed what is shown.
            long scanned = store.count(NoticeQuery.builder(null).build());
            long hiddenCount = store.count(blocked);
            long priorityCount = store.count(priority);
            List<CachedNotice> hidden = store.query(blocked);
            List<CachedNotice> important = blockedOnly
                    ? Collections.<CachedNotice>emptyList() : store.query(priority);
            Map<NoticeKey, String> reasons = new HashMap<>();
            for (CachedNotice item : hidden) {
                reasons.put(item.content.key, reason(store, item, rules.blockedWords));
            }
            // This loop runs after the blocked one, so a notice in both lists keeps its priority
            // reason.
            for (CachedNotice item : important) {
                reasons.put(item.content.key, reason(store, item, rules.priorityWords));
            }
            runOnUiThread(() -> {
                // The store read may finish after the screen is destroyed or the profile has
                // changed, so the views are only touched when neither happened.
                if (isDestroyed() || !ownsProfile()) return;
                status.setText("已检查 " + scanned + " 条本地记录\n"
                        + "隐藏 " + hiddenCount + " 条 · 重点关注 " + priorityCount
                        + " 条\n屏蔽优先；每组展示最新 30 条。预览不修改任何记录。");
                group("屏蔽命中", hidden, reasons);
                if (!blockedOnly) group("优先关注（已排除屏蔽项）", important, reasons);
            });
        } catch (RuntimeException ignored) {
            runOnUiThread(() -> {
                if (!isDestroyed()) status.setText("暂时无法读取预览，现有规则和阅读状态未改变。请返回重试。");
            });
        }
    }

    /**
     * Runs one store search per word, so cost grows with the word count. Each hit is labelled
     * title when the ASCII-folded title contains the folded word, otherwise body. The suffix says
     * whether a cached body was searched or only the title.
     */
    private String reason(CampusNoticeStore store, CachedNotice item, List<String> words) {
        List<String> matched = new ArrayList<>();
        for (String word : words) {
            if (store.matches(item.content.key, NoticeQuery.builder(null).search(word).build())) {
                matched.add(word + (asciiFold(item.content.title).contains(asciiFold(word))
                        ? "（标题）" : "（正文）"));
            }
        }
        return "命中：" + TextUtils.join("、", matched)
                + (item.bodyCached ? " · 标题及缓存正文" : " · 仅检查标题（正文未缓存）");
    }

    /**
     * Lower-cases only A to Z by adding 32 ('A' 65 becomes 'a' 97); Chinese and other non-ASCII
     * characters are left as they are, independent of locale.
     */
    private static String asciiFold(String value) {
        StringBuilder out = new StringBuilder(value);
        for (int index = 0; index < out.length(); index++) {
            char current = out.charAt(index);
            if (current >= 'A' && current <= 'Z') {
                out.setCharAt(index, (char) (current + 32));
            }
        }
        return out.toString();
    }

    private void group(String title, List<CachedNotice> items, Map<NoticeKey, String> reasons) {
        TextView heading = label(title, 17);
        heading.setPadding(0, dp(24), 0, dp(8));
        page.addView(heading);
        if (items.isEmpty()) {
            page.addView(label("没有命中内容", 14));
            return;
        }
        for (CachedNotice item : items) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, dp(14), 0, dp(14));
            row.setMinimumHeight(dp(64));
            row.addView(label(item.content.title, 16));
            // Reasons come from the map built in load, keyed by notice key.
            TextView reason = label(reasons.get(item.content.key), 12);
            reason.setTextColor(0xff56616f);
            row.addView(reason);
            row.setOnClickListener(view -> {
                // Cached HTML is reduced to plain text with jsoup; without a cached body a fixed
                // note is shown instead.
                String body = item.bodyCached
                        ? Jsoup.parse(item.content.bodyHtml).text()
                        : "正文已清理。可返回列表联网获取。";
                // Long bodies are cut to 8000 characters with a trailing note so the dialog stays
                // manageable.
                if (body.length() > 8000) {
                    body = body.substring(0, 8000) + "\n（预览到此，完整内容请打开原文）";
                }
                new AlertDialog.Builder(this)
                        .setTitle(item.content.title)
                        .setMessage(reasons.get(item.content.key) + "\n\n" + body
                                + "\n\n本预览不会标为已读。")
                        .setNegativeButton("返回", null)
                        .show();
            });
            row.setFocusable(true);
            // Title and reason are joined for screen readers because the row itself is the
            // focusable, clickable element.
            row.setContentDescription(item.content.title + "，" + reasons.get(item.content.key));
            page.addView(row);
            View line = new View(this);
            line.setBackgroundColor(0xffdce2e8);
            page.addView(line, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        }
    }

    private TextView label(String text, int spSize) {
        TextView result = ReaderUi.text(this, text, spSize, 0xff19232d);
        result.setLineSpacing(dp(4), 1.0f);
        return result;
    }

    private int dp(int value) {
        return ReaderUi.dp(this, value);
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a running load; its UI callback also checks isDestroyed before
        // touching views.
        worker.shutdownNow();
        super.onDestroy();
    }
}
