/*
 * Lets the user edit one profile's preferred topics, priority and blocked keywords, audience, and
 * learning and alert switches, loading them from PreferenceProfile and KeywordRules and writing
 * both back on save. The views are built in code. Before it acts, each user action checks again
 * that the profile is still the current one and closes the screen if not. Keyword preview counts
 * matching cached notices on a background thread and shows the result in a dialog on the UI
 * thread. If stored settings failed to load, saving asks for confirmation and clears the old
 * keyword rules before writing.
 */
package org.zenrilix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenrilix.notices.CachedNotice;
import org.zenrilix.notices.CampusNoticeStore;
import org.zenrilix.notices.NoticeQuery;

public final class InterestsActivity extends Activity {
    /**
     * Callers must pass a valid profile under this key; otherwise onCreate finishes at once.
     */
    public static final String EXTRA_PROFILE = "profile";

    /**
     * Filled in the same order as RecommendationEngine.TOPICS, and persist relies on that:
     * checkbox i stands for topic i.
     */
    private final List<CheckBox> topics = new ArrayList<>();
    /**
     * A single thread runs preview requests one at a time; onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String profile;
    /**
     * True when either stored object reported loadFailed; save then requires the replace
     * confirmation, and the flag is cleared once the user confirms.
     */
    private boolean unreadable;
    private EditText blocked;
    private EditText priority;
    private Spinner audience;
    private Switch learning;
    private Switch themeAlerts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = getIntent().getStringExtra(EXTRA_PROFILE);
        // Both checks come before any view is created, so a stale or invalid profile never shows
        // its settings.
        if (!NotificationHistory.validProfile(profile) || !current()) {
            finish();
            return;
        }
        // FLAG_SECURE keeps the window's contents, including the typed keywords, out of
        // screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        LinearLayout root = column();
        root.setBackgroundColor(Color.WHITE);
        setContentView(root);

        LinearLayout top = new LinearLayout(this);
        top.setPadding(dp(12), dp(8), dp(12), dp(8));
        top.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(top);
        top.addView(button("返回", this::finish));
        top.addView(ReaderUi.text(this, "关注偏好", 23, 0xFF19232D), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        ScrollView scroll = new ScrollView(this);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout body = column();
        body.setPadding(dp(20), dp(8), dp(20), dp(24));
        scroll.addView(body);

        note(body, "选几个你关注的主题，也可以稍后设置。偏好仅保存在本机，不会作为画像发送给 AI，也不参与体验问卷回收。");
        PreferenceProfile saved = PreferenceProfile.load(this, profile);
        KeywordRules rules = KeywordRules.load(this, profile);
        unreadable = saved.loadFailed || rules.loadFailed;
        if (unreadable) {
            note(body, "已有偏好或关键词暂时无法读取。保存前需要明确确认替换；返回不会改动原数据。");
        }
        heading(body, "关注主题（建议 3—5 个）");
        for (String topic : RecommendationEngine.TOPICS) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(topic);
            checkBox.setTextSize(16);
            checkBox.setMinHeight(dp(48));
            checkBox.setChecked(saved.topics.contains(topic));
            body.addView(checkBox);
            topics.add(checkBox);
        }

        heading(body, "优先关注关键词");
        priority = editor(body, "如：志愿服务、奖学金、创新竞赛", String.join("\n", rules.priorityWords));
        note(body, "每行一个，也可用逗号分隔。匹配词语会提高相关通知的推荐和提醒优先级。");

        heading(body, "屏蔽词（选填）");
        blocked = editor(body, "填写你明确不想看到的词语", String.join("\n", rules.blockedWords));
        note(body, "屏蔽词匹配标题和已缓存正文，优先于关注词；不会自动扩展同义词。保存前可预览本机命中示例。");
        body.addView(button("预览关键词命中", this::preview));

        heading(body, "适用对象（选填）");
        audience = new Spinner(this);
        audience.setContentDescription("适用对象");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, PreferenceProfile.AUDIENCES);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        audience.setAdapter(adapter);
        audience.setSelection(PreferenceProfile.AUDIENCES.indexOf(saved.audience));
        body.addView(audience, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));

        learning = toggle(body, "根据主动反馈优化推荐（仅本机）", saved.learningEnabled);
        // Before onboarding is finished this switch starts on, whatever value was stored.
        themeAlerts = toggle(body, "关注主题优先提醒", !saved.onboardingDone || saved.themeAlerts);
        note(body, "“多推荐此类 / 不感兴趣”影响排序。已读和未读不代表喜好，学习结果不会自行升级为响铃提醒。系统通知仍受权限、免打扰与后台限制影响。");
        body.addView(button("重置推荐学习", () -> new AlertDialog.Builder(this)
                .setTitle("重置推荐学习？")
                .setMessage("删除本机主动反馈形成的主题权重，保留关注主题、关键词、通知和阅读状态。")
                .setPositiveButton("重置", (dialog, which) -> {
                    // Ownership is checked again when the button is pressed, because the current
                    // profile may have changed while the dialog was open.
                    if (current()) Toast.makeText(this,
                            RecommendationEngine.resetFeedback(this, profile) ? "已重置推荐学习" : "重置失败，请重试",
                            Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show()));
        body.addView(button("保存关注偏好", this::save));
        // The skip button exists only until onboarding is done; the screen reports success and
        // closes only if the skip was saved.
        if (!saved.onboardingDone) body.addView(button("暂时跳过", () -> {
            if (current() && PreferenceProfile.skip(this, profile)) {
                setResult(RESULT_OK);
                finish();
            }
        }));
    }

    private boolean current() {
        return PreferenceProfile.ownsCurrent(this, profile);
    }

    /**
     * Both editors are parsed first only to validate them; the IllegalArgumentException message
     * from parseWords is shown as is and nothing is written.
     */
    private void save() {
        if (!current()) {
            finish();
            return;
        }
        try {
            KeywordRules.parseWords(blocked.getText().toString());
            KeywordRules.parseWords(priority.getText().toString());
        } catch (IllegalArgumentException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        if (unreadable) {
            new AlertDialog.Builder(this)
                    .setTitle("替换无法读取的偏好？")
                    .setMessage("将用当前填写的关注主题和词语替换本机旧配置。已有通知、标签和阅读状态会保留。")
                    .setPositiveButton("替换并保存", (dialog, which) -> {
                        if (!current()) return;
                        // Confirming a replacement first resets the unreadable keyword rules, then
                        // writes the new rules and profile through persist.
                        KeywordRules.reset(this, profile);
                        unreadable = false;
                        persist();
                    })
                    .setNegativeButton("返回检查", null)
                    .show();
            return;
        }
        persist();
    }

    private void persist() {
        try {
            // The text is parsed again here because save keeps no parsed result.
            List<String> blockedWords = KeywordRules.parseWords(blocked.getText().toString());
            List<String> priorityWords = KeywordRules.parseWords(priority.getText().toString());
            LinkedHashSet<String> selected = new LinkedHashSet<>();
            // A LinkedHashSet keeps the topics in TOPICS order and drops repeats.
            for (int i = 0; i < topics.size(); i++) if (topics.get(i).isChecked()) selected.add(RecommendationEngine.TOPICS.get(i));
            // The ownership check and both writes run under KeywordRules.LOCK, so the profile
            // cannot be found current and then written after another holder of that lock has
            // changed it.
            synchronized (KeywordRules.LOCK) {
                if (!current()) {
                    finish();
                    return;
                }
                // Each rule list is marked enabled only when it has words; empty editors save as
                // disabled lists.
                boolean rulesSaved = new KeywordRules(!blockedWords.isEmpty(), blockedWords, !priorityWords.isEmpty(), priorityWords).save(this, profile);
                // The profile is written only after the rules are saved, because of the
                // short-circuit on rulesSaved.
                boolean profileSaved = rulesSaved && PreferenceProfile.create(selected, (String) audience.getSelectedItem(),
                        learning.isChecked(), themeAlerts.isChecked()).save(this, profile);
                // Turning either failed write into an exception sends it to the catch below, which
                // shows a toast and leaves the screen open for another try.
                if (!rulesSaved || !profileSaved) throw new IllegalStateException();
            }
            setResult(RESULT_OK);
            finish();
        } catch (RuntimeException e) {
            Toast.makeText(this, "未能完整保存，请检查词语数量和长度后重试", Toast.LENGTH_LONG).show();
        }
    }

    private void preview() {
        if (!current()) {
            finish();
            return;
        }
        final KeywordRules rules;
        try {
            // Both lists are enabled here so the preview shows hits for whatever is typed, even
            // when one editor is empty.
            rules = new KeywordRules(true, KeywordRules.parseWords(blocked.getText().toString()),
                    true, KeywordRules.parseWords(priority.getText().toString()));
        } catch (RuntimeException e) {
            Toast.makeText(this, "无法预览，请检查词语格式", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, "正在检查本机关键词命中…", Toast.LENGTH_SHORT).show();
        worker.execute(() -> {
            try {
                String message;
                try (CampusNoticeStore store = new CampusNoticeStore(this, profile)) {
                    // Blocked words are passed as priority keywords on an otherwise plain query,
                    // so it counts and lists notices that contain them; page(5, 0) caps the
                    // examples to the first five.
                    NoticeQuery blockedQuery = NoticeQuery
                            .builder(null).priorityKeywords(rules.blockedWords).page(5, 0).build();
                    NoticeQuery priorityQuery = rules.apply(
                            NoticeQuery.builder(null).page(5, 0), true).build();
                    long blockedCount = store.count(blockedQuery);
                    long priorityCount = store.count(priorityQuery);
                    StringBuilder examples = new StringBuilder();
                    for (CachedNotice notice : store.query(blockedQuery)) examples.append("屏蔽：").append(notice.content.title).append('\n');
                    for (CachedNotice notice : store.query(priorityQuery)) examples.append("关注：").append(notice.content.title).append('\n');
                    message = "屏蔽 " + blockedCount + " 条，关注 " + priorityCount + " 条。每组最多展示 5 个最新示例，仅检查本机缓存，不改变阅读状态。\n\n" + examples;
                }
                final String summary = message;
                // Results go back to the UI thread, and the dialog is shown only if the screen is
                // still alive and the profile is still current.
                runOnUiThread(() -> {
                    if (!isDestroyed() && !isFinishing() && current()) new AlertDialog.Builder(this)
                            .setTitle("关键词命中预览")
                            .setMessage(summary)
                            .setPositiveButton("返回设置", null)
                            .show();
                });
            } catch (RuntimeException e) {
                runOnUiThread(() -> {
                    if (!isDestroyed() && !isFinishing()) Toast.makeText(this,
                            "暂时无法读取缓存，请稍后再试", Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setMinHeight(dp(48));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private void heading(LinearLayout parent, String text) {
        TextView view = ReaderUi.text(this, text, 17, 0xFF19232D);
        view.setPadding(0, dp(22), 0, dp(8));
        parent.addView(view);
    }

    private void note(LinearLayout parent, String text) {
        TextView view = ReaderUi.text(this, text, 14, 0xFF56616F);
        view.setLineSpacing(dp(4), 1);
        view.setPadding(0, dp(6), 0, dp(10));
        parent.addView(view);
    }

    private EditText editor(LinearLayout parent, String hint, String value) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setContentDescription(hint);
        editText.setText(value);
        editText.setTextSize(16);
        editText.setMinLines(2);
        editText.setMaxLines(6);
        editText.setGravity(Gravity.TOP);
        // With state saving off, the editors are not refilled from saved instance state; onCreate
        // loads their text from the stored rules each time.
        editText.setSaveEnabled(false);
        // Each editor accepts at most 6000 characters.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6000)});
        parent.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return editText;
    }

    private Switch toggle(LinearLayout parent, String text, boolean checked) {
        Switch value = new Switch(this);
        value.setText(text);
        value.setTextSize(15);
        value.setMinHeight(dp(60));
        value.setChecked(checked);
        parent.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return value;
    }

    private int dp(int value) {
        return ReaderUi.dp(this, value);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check skips the ownership test when onCreate finished early without a profile
        // extra; otherwise returning to a screen whose profile is no longer current closes it.
        if (profile != null && !current()) finish();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a preview that is still running and drops any queued ones.
        worker.shutdownNow();
        super.onDestroy();
    }
}
