/*
 * Shows the cached downloads of the account that was active when the screen was created, with a
 * file count and total size, a clear button and one row per entry. Each resume rebuilds the whole
 * view and lists the entries on MediaActions.WORKER. The result is applied on the UI thread only
 * if no newer render has started, the activity is alive and that account is still active. A tap
 * hands the entry to MediaActions.showEntry, a long press deletes it and Clear removes all of the
 * account's entries; each of these runs on the worker and is followed by a fresh render.
 */
package org.zenrilix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

public final class MediaDownloadsActivity extends Activity {
    /**
     * profile is fixed at creation, revision counts renders so that late results from an older one
     * can be told apart, and content is the scrollable container each render rebuilds.
     */
    private String profile; private int revision; private LinearLayout content;
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Captured once, so a later account switch makes render close the screen instead of
        // showing the new account's files.
        profile = MediaActions.activeProfile();
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(Color.WHITE);
            // This second call replaces the earlier flag set, so it repeats the light status bar
            // flag next to the light navigation bar flag.
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }
    /**
     * Rendering on every resume refreshes the list after the user returns from an open, share or
     * export screen.
     */
    @Override protected void onResume() { super.onResume(); render(); }
    private void render() {
        // Bumped before the account check, so any pending worker result from an earlier call is
        // discarded.
        final int generation = ++revision;
        // The screen closes instead of rendering when the active account is no longer the one
        // captured in onCreate.
        if (!MediaActions.currentProfile(profile)) { finish(); return; }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(Color.WHITE);
        top.addView(ReaderUi.iconButton(this, "back", "返回阅读", v -> finish()),
            new LinearLayout.LayoutParams(dp(50), dp(56)));
        TextView title = ReaderUi.text(this, "下载管理", 18, ReaderUi.INK);
        title.setTypeface(null, Typeface.BOLD); title.setGravity(Gravity.CENTER);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // An empty view as wide as the back button keeps the title centred.
        top.addView(new View(this), new LinearLayout.LayoutParams(dp(50), dp(56)));
        root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        View divider = new View(this); divider.setBackgroundColor(ReaderUi.LINE);
        root.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, dp(12), 0, dp(20)); scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // Placeholder that stays until the worker result replaces it.
        TextView loading = ReaderUi.text(this, "正在读取下载缓存…", 14, ReaderUi.MUTED);
        loading.setPadding(dp(16), dp(20), dp(16), dp(20)); content.addView(loading);
        MediaActions.WORKER.execute(() -> {
            // Listing and summing file lengths run off the UI thread because they go to the file
            // system.
            final List<MediaTransfer.Entry> entries =
                MediaTransfer.list(this, profile);
            long total = 0; for (MediaTransfer.Entry entry : entries) total += entry.file.length();
            final long totalSize = total;
            runOnUiThread(() -> {
                // Ignore results of an outdated render or a switched account.
                if (generation != revision || !MediaActions.alive(this)
                    || !MediaActions.currentProfile(profile)) return;
                content.removeAllViews();
                LinearLayout summary = new LinearLayout(this);
                summary.setGravity(Gravity.CENTER_VERTICAL);
                summary.setPadding(dp(16), 0, dp(16), 0);
                summary.addView(ReaderUi.text(this,
                    entries.size() + " 个文件 · " + MediaActions.formatSize(totalSize),
                    15, ReaderUi.INK), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                Button clear = new Button(this); clear.setText("清理缓存"); clear.setTextSize(13);
                clear.setAllCaps(false); clear.setTextColor(ReaderUi.BLUE);
                clear.setBackgroundColor(Color.TRANSPARENT);
                // Clear is disabled when the list is empty.
                clear.setEnabled(!entries.isEmpty());
                summary.addView(clear, new LinearLayout.LayoutParams(dp(100), dp(48)));
                content.addView(summary);
                final TextView note = ReaderUi.text(this,
                    "缓存最多 100 MiB，单个附件最多 20 MiB。点按文件打开操作，长按删除；清理保留通知和阅读状态。",
                    12, ReaderUi.MUTED);
                note.setLineSpacing(dp(3), 1); note.setPadding(dp(16), 0, dp(16), dp(16));
                content.addView(note);
                clear.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setTitle("清理下载缓存？").setMessage("已导出文件和相册图片不会被删除。")
                    .setPositiveButton("清理", (dialog, which) -> MediaActions.WORKER.execute(() -> {
                        // Clears only this screen's profile and then re-renders, which also closes
                        // the screen if the account changed in the meantime.
                        MediaTransfer.clear(this, profile);
                        runOnUiThread(this::render); }))
                    .setNegativeButton("取消", null).show());
                for (MediaTransfer.Entry entry : entries) {
                    LinearLayout row = new LinearLayout(this);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(dp(16), dp(12), dp(16), dp(12));
                    row.setBackgroundColor(Color.WHITE); row.setMinimumHeight(dp(70));
                    row.setFocusable(true);
                    // The theme's ripple replaces the white background when it resolves, and a
                    // resource id of zero keeps plain white.
                    TypedValue ripple = new TypedValue(); getTheme().resolveAttribute(
                        android.R.attr.selectableItemBackground, ripple, true);
                    if (ripple.resourceId != 0) row.setBackgroundResource(ripple.resourceId);
                    ImageView icon = new ImageView(this);
                    icon.setImageDrawable(ReaderUi.icon(this, "file", ReaderUi.BLUE));
                    row.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
                    LinearLayout labels = new LinearLayout(this);
                    labels.setOrientation(LinearLayout.VERTICAL);
                    labels.setPadding(dp(16), 0, dp(16), 0);
                    TextView name = ReaderUi.text(this, entry.name, 16, ReaderUi.INK);
                    name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
                    labels.addView(name);
                    TextView size = ReaderUi.text(this, MediaActions.formatSize(
                        entry.file.length()), 12, ReaderUi.MUTED);
                    size.setPadding(0, dp(6), 0, 0); labels.addView(size);
                    row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    ImageView chevron = new ImageView(this);
                    chevron.setImageDrawable(ReaderUi.icon(
                        this, "back", ReaderUi.MUTED));
                    // The back arrow turned 180 degrees serves as a forward chevron.
                    chevron.setRotation(180); row.addView(chevron,
                        new LinearLayout.LayoutParams(dp(20), dp(20)));
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    content.addView(row, rowParams);
                    View separator = new View(this); separator.setBackgroundColor(ReaderUi.LINE);
                    content.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
                    // showEntry checks the account again itself, so a stale row cannot open
                    // another account's file.
                    row.setOnClickListener(v -> MediaActions.showEntry(this, entry));
                    // Returning true consumes the long press, so the row's click does not also
                    // fire.
                    row.setOnLongClickListener(v -> {
                        new AlertDialog.Builder(this).setTitle(entry.name)
                            .setItems(new String[]{"删除此缓存"}, (dialog, which) ->
                                MediaActions.WORKER.execute(() -> {
                                    // Deleting on the worker keeps it ordered after any listing or
                                    // clearing already queued.
                                    MediaTransfer.delete(entry);
                                    runOnUiThread(this::render);
                                }))
                            .show(); return true;
                    });
                }
                // The empty state goes below the summary and note, which still show zero files and
                // a disabled clear button.
                if (entries.isEmpty()) {
                    LinearLayout empty = new LinearLayout(this);
                    empty.setOrientation(LinearLayout.VERTICAL); empty.setGravity(Gravity.CENTER);
                    empty.setPadding(dp(24), dp(64), dp(24), dp(64));
                    ImageView icon = new ImageView(this);
                    icon.setImageDrawable(ReaderUi.icon(this, "download", 0xFFAEB7C4));
                    empty.addView(icon, new LinearLayout.LayoutParams(dp(52), dp(52)));
                    TextView emptyTitle = ReaderUi.text(this, "暂无下载文件", 18, ReaderUi.INK);
                    emptyTitle.setPadding(0, dp(20), 0, dp(8));
                    empty.addView(emptyTitle);
                    TextView hint = ReaderUi.text(this, "浏览图片或下载附件后，\n可在这里管理当前账号的缓存。", 14, ReaderUi.MUTED);
                    hint.setGravity(Gravity.CENTER); hint.setLineSpacing(dp(4), 1);
                    empty.addView(hint); content.addView(empty);
                }
            });
        });
    }
    /**
     * Converts density-independent pixels to pixels through ReaderUi.
     */
    private int dp(int value) { return ReaderUi.dp(this, value); }
}
