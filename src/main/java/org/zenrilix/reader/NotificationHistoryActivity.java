/*
 * Shows the stored refresh-and-alert history for the profile named in the launching intent and
 * lets the user clear it. Reads and clears run on one background thread and post their results
 * back to the UI thread. A generation counter, raised by each load, each clear and onDestroy,
 * makes any late result from an older request drop silently. Creation, resume, button taps and the
 * clear confirmation recheck that the profile is still the active one and finish the screen if
 * not; successful background results are just discarded in that case. Entries appear in pages of
 * 50, with a button that reveals more.
 */
package org.zenrilix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NotificationHistoryActivity extends Activity {
    public static final String EXTRA_PROFILE = "profile";
    /**
     * A single thread, so read and clear tasks run one at a time in submission order; it is shut
     * down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String profile;
    /**
     * Replaced on the UI thread by each successful load; until then it is an empty list.
     */
    private List<NotificationHistory.Entry> entries = Collections.emptyList();
    /**
     * The number of entries currently rendered. render raises it to at least 50, capped at the
     * list size, and the more button adds 50.
     */
    private int shown;
    /**
     * Each load and clear captures ++generation. A callback whose captured value no longer matches
     * was superseded by a later request or by onDestroy and does nothing.
     */
    private int generation;
    private LinearLayout page;
    private TextView status;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = getIntent().getStringExtra(EXTRA_PROFILE);
        // ownsProfile also rejects a missing or invalid extra, so the activity finishes before
        // inflating any layout.
        if (!ownsProfile()) {
            finish();
            return;
        }
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.reader_activity_settings_list);
        ((TextView) findViewById(R.id.reader_text_action_bar_title)).setText("刷新与提醒记录");
        TextView back = findViewById(R.id.reader_text_action_bar_left);
        back.setText("返回");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(view -> finish());
        TextView clear = findViewById(R.id.reader_text_action_bar_done);
        clear.setText("清空");
        clear.setOnClickListener(view -> confirmClear());

        page = findViewById(R.id.reader_ll_container);
        page.setPadding(dp(20), dp(12), dp(20), dp(24));
        load();
    }

    /**
     * The profile counts as owned when it passes NotificationHistory.validProfile and equals the
     * active profile. When the sync engine reports an empty current profile, the last profile
     * saved in the "reader-local" preferences is used, defaulting to "local".
     */
    private boolean ownsProfile() {
        if (!NotificationHistory.validProfile(profile)) return false;
        String current = CampusSyncEngine.currentProfile();
        if (current.isEmpty()) current = getSharedPreferences("reader-local", MODE_PRIVATE).getString(ReaderPreferences.lastProfileKey(), "local");
        return profile.equals(current);
    }

    @Override public void onResume() {
        super.onResume();
        // The active profile may have changed while paused; finishing keeps this screen from
        // showing another profile's history.
        if (!ownsProfile()) finish();
    }

    private void load() {
        final int request = ++generation;
        // Replaces the page with a status line that the error callback may later rewrite.
        page.removeAllViews();
        status = ReaderUi.text(this, "正在读取本地记录…", 14, 0xFF56616F);
        page.addView(status);
        worker.execute(() -> {
            try {
                List<NotificationHistory.Entry> loaded = NotificationHistory.read(this, profile);
                runOnUiThread(() -> {
                    // Paging restarts because shown is reset to 0, so render shows the first 50 of
                    // the new list.
                    if (isDestroyed() || request != generation || !ownsProfile()) return;
                    entries = loaded;
                    shown = 0;
                    render();
                });
            } catch (RuntimeException error) {
                runOnUiThread(() -> {
                    // Unlike the success path this does not recheck the profile, since it only
                    // changes the status text.
                    if (isDestroyed() || request != generation) return;
                    status.setText("暂时无法读取记录。可清空这份诊断记录后重新积累；通知和阅读状态不受影响。");
                });
            }
        });
    }

    private void render() {
        page.removeAllViews();
        TextView intro = ReaderUi.text(this,
                "仅保留当前账号最近 14 天、最多 200 条记录。\n" +
                        "“已提交系统”不代表你已经看到提醒。关闭后台刷新、系统限制或未运行时，不会产生新的检查结果。",
                13, 0xFF56616F);
        intro.setLineSpacing(dp(4), 1f);
        page.addView(intro);

        // Zero width with weight 1 makes the two buttons share the row equally.
        LinearLayout actions = new LinearLayout(this);
        actions.addView(button("通知设置", () -> {
            if (!SettingsSupport.openNotifications(this)) Toast.makeText(this, "暂时无法打开通知设置", Toast.LENGTH_SHORT).show();
        }), new LinearLayout.LayoutParams(0, dp(48), 1));
        actions.addView(button("关键词规则", () -> startActivity(new Intent(this, KeywordRulesActivity.class).putExtra("profile", profile))), new LinearLayout.LayoutParams(0, dp(48), 1));
        page.addView(actions);

        if (entries.isEmpty()) {
            TextView empty = ReaderUi.text(this, "还没有记录。完成一次刷新后，可在这里查看结果与提醒原因。", 15, 0xFF19232D);
            empty.setPadding(0, dp(24), 0, 0);
            page.addView(empty);
            return;
        }
        // Example: with 180 entries and shown at 0 this renders 50. Further taps give 100, 150 and
        // then 180, because min caps the last step.
        shown = Math.min(entries.size(), Math.max(50, shown));
        for (int i = 0; i < shown; i++) addEntry(entries.get(i));
        if (shown < entries.size()) {
            // The label counts entries still hidden, for example 130 after the first page of 180.
            page.addView(button("加载较早记录（" + (entries.size() - shown) + "）", () -> {
                shown = Math.min(entries.size(), shown + 50);
                // Rebuilds the whole page, intro and buttons included, rather than appending rows.
                render();
            }), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        }
    }

    private void addEntry(NotificationHistory.Entry entry) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(14), 0, dp(14));
        row.setMinimumHeight(dp(64));
        row.addView(ReaderUi.text(this, NotificationHistory.reasonText(entry.reason), 15, 0xFF19232D));
        String detail = DateFormat.format("MM-dd HH:mm:ss", entry.timeMillis).toString();
        // Only refresh entries get foreground or background, status and the saved, added and
        // unfinished counts. Other reasons show the time plus any matched word, channel and
        // hashes.
        if (entry.reason == NotificationHistory.Reason.REFRESH) {
            detail += (entry.background ? " · 后台" : " · 前台") + " · " + NotificationHistory.statusText(entry.status) +
                    "\n保存 " + entry.saved + " · 新增 " + entry.added + " · 未完成 " + entry.failed;
        }
        if (!entry.matchedWord.isEmpty()) detail += "\n命中词：" + entry.matchedWord;
        // "priority" and "session" get their own labels; any other non-empty channel value gets
        // the normal-channel label.
        if (!entry.channel.isEmpty()) {
            detail += " · " + (entry.channel.equals("priority") ? "优先渠道" :
                    entry.channel.equals("session") ? "连接渠道" : "普通渠道");
        }
        // Hashes are cut to their first 12 characters for display.
        if (!entry.noticeHash.isEmpty()) detail += "\n通知指纹 " + entry.noticeHash.substring(0, 12);
        if (!entry.ruleHash.isEmpty()) detail += " · 规则版本 " + entry.ruleHash.substring(0, 12);
        TextView text = ReaderUi.text(this, detail, 12, 0xFF56616F);
        text.setLineSpacing(dp(3), 1f);
        row.addView(text);
        page.addView(row);
        // A divider one density pixel high follows every row.
        View rule = new View(this);
        rule.setBackgroundColor(0xFFDCE2E8);
        page.addView(rule, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
    }

    private void confirmClear() {
        new AlertDialog.Builder(this)
                .setTitle("清空当前账号的诊断记录？")
                .setMessage("只清空这里的记录，通知缓存、已读、稍后读和标签都会保留。")
                .setNegativeButton("取消", null)
                .setPositiveButton("清空", (dialogInterface, which) -> {
                    // The dialog may stay open while the active profile changes, so ownership is
                    // checked again on confirm.
                    if (!ownsProfile()) {
                        finish();
                        return;
                    }
                    // A new generation drops any pending load result. On success, load() starts
                    // yet another generation and redraws.
                    final int request = ++generation;
                    worker.execute(() -> {
                        boolean cleared = NotificationHistory.clear(this, profile);
                        runOnUiThread(() -> {
                            if (isDestroyed() || request != generation || !ownsProfile()) return;
                            if (cleared) load();
                            else Toast.makeText(this, "清空失败，请重试", Toast.LENGTH_SHORT).show();
                        });
                    });
                }).show();
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(0xFF245BC4);
        // Every button's action depends on the profile still being owned; otherwise the tap closes
        // the screen.
        button.setOnClickListener(view -> {
            if (ownsProfile()) action.run();
            else finish();
        });
        return button;
    }

    private int dp(int value) { return ReaderUi.dp(this, value); }

    @Override public void onDestroy() {
        // Raising generation turns callbacks the worker has already queued into no-ops.
        // shutdownNow interrupts a running task and drops queued ones.
        generation++;
        worker.shutdownNow();
        super.onDestroy();
    }
}
