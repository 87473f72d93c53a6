package org.zenrilix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenrilix.notices.CampusNoticeStore;
import org.zenrilix.notices.NoticeKey;
import org.zenrilix.notices.SummaryInput;

/**
 * The summary page of one notice: shows the cached summary, and on the user's confirmation sends
 * this notice (and, if ticked, the matching policy passages) once to the AI service, with cancel
 * and the failure text.
 */
public final class AiSummaryActivity extends Activity {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String profile;
    private NoticeKey key;
    private TextView status;
    private CheckBox policies;
    private Button generate;
    private Button cancel;
    private volatile AiTransport.Cancellation running;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (running == null) showQueueState();
        }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        profile = getIntent().getStringExtra("profile");
        try {
            key = CampusNoticeStore.summaryKey(getIntent().getStringExtra("source"), getIntent().getStringExtra("stable_id"));
        } catch (RuntimeException e) {
            key = null;
        }
        if (key == null || !AiProfile.owns(this, profile)) {
            finish();
            return;
        }
        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setPadding(dp(20), dp(20), dp(20), dp(24));
        main.setBackgroundColor(Color.WHITE);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(main);
        setContentView(scroll);
        button(main, "‹ 返回阅读", this::finish);
        note(main, "AI 摘要", 23, 0xff19232d);
        main.addView(new ReaderSummaryPanel(this, AiSummaryPresentation.view(this, profile, key)),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        status = note(main, "", 13, 0xff245bc4);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        policies = new CheckBox(this);
        policies.setText("同时发送检索命中的政策片段及其资料信息");
        policies.setChecked(new AiSettings(this, profile).automaticPolicies());
        policies.setMinHeight(dp(48));
        main.addView(policies);
        generate = button(main, "生成摘要", this::confirm);
        cancel = button(main, "取消生成", () -> {
            AiTransport.Cancellation current = running;
            if (current != null) current.cancel();
        });
        cancel.setEnabled(false);
        note(main, "生成时将本篇通知的标题和正文发送给所设置的 AI 服务，可能计费，并计入每日尝试额度。摘要可能遗漏或误解原文，请核对引用。", 12, 0xff56616f);
        IntentFilter filter = new IntentFilter(AiAutoSummaries.ACTION_UPDATED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, filter);
        showQueueState();
    }

    private void showQueueState() {
        if (!isDestroyed() && AiAutoSummaries.isPending(this, profile, key)) {
            status.setText(AiAutoSummaries.status(this, profile, key));
        }
    }

    private void confirm() {
        if (!AiProfile.owns(this, profile)) { finish(); return; }
        AiSettings settings = new AiSettings(this, profile);
        if (!settings.enabled() || !settings.hasKey()) {
            status.setText("AI 服务未启用或没有 API Key，请先在 AI 服务设置填写并保存。");
            return;
        }
        new AlertDialog.Builder(this).setTitle("生成摘要？")
                .setMessage("将发送本篇通知" + (policies.isChecked() ? "及检索命中的政策片段" : "")
                        + "给 " + settings.provider().label + "，今日已尝试 " + settings.usedToday() + " / "
                        + settings.dailyLimit() + " 次。服务方可能计费。")
                .setPositiveButton("发送并生成", (dialog, which) -> start(policies.isChecked()))
                .setNegativeButton("取消", null).show();
    }

    private void start(boolean includePolicies) {
        AiTransport.Cancellation cancellation = new AiTransport.Cancellation();
        running = cancellation;
        generate.setEnabled(false);
        cancel.setEnabled(true);
        status.setText("正在生成摘要…");
        worker.execute(() -> {
            String message;
            try {
                message = request(includePolicies, cancellation);
            } catch (Exception e) {
                message = AiTransport.failureMessage(e);
            }
            String shown = message;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                running = null;
                generate.setEnabled(true);
                cancel.setEnabled(false);
                status.setText(shown);
            });
        });
    }

    /**
     * One manual attempt: reserve quota, send, check the quotes, then save under AiSettings.LOCK
     * while the notice, settings and library are still those that were sent.
     */
    private String request(boolean includePolicies, AiTransport.Cancellation cancellation) throws Exception {
        AiSettings settings = new AiSettings(this, profile);
        AiSettings.Config config = settings.load();
        PolicyLibrary library = new PolicyLibrary(this, profile);
        try (CampusNoticeStore store = new CampusNoticeStore(this, profile)) {
            SummaryInput input = store.summaryInput(key);
            if (input == null) return "通知正文尚未缓存，请先打开通知加载正文。";
            AiEvidence.Snapshot request = AiAutoSummaries.context(input, library.snapshot(), includePolicies);
            AiTransport.Guard guard = () -> {
                cancellation.check();
                if (isDestroyed() || !AiProfile.owns(this, profile) || !settings.isCurrent(config)
                        || request.policyCount() > 0 && !library.isCurrent(request.libraryRevision)) {
                    throw new IOException("STALE");
                }
                SummaryInput current = store.summaryInput(key);
                if (current == null || current.cacheGeneration != input.cacheGeneration
                        || !current.contentHash.equals(input.contentHash)) throw new IOException("STALE");
            };
            if (!AiAutoSummaries.beginAttempt(this, profile, key, input.contentHash, true, settings, config, guard)) {
                return "本篇摘要正在生成，请稍候。";
            }
            String state = "uncertain";
            try {
                AiBriefSummary summary = AiBriefSummary.parse(AiTransport.requestJson(config,
                        AiBriefSummary.instruction(), request.exactText, cancellation, guard), request);
                synchronized (AiSettings.LOCK) {
                    guard.check();
                    long now = System.currentTimeMillis();
                    if (!store.saveSummaryIfCurrent(key, input.contentHash, input.cacheGeneration,
                            AiAutoSummaries.cacheHash(request, config), summary.json, now)
                            || !AiCoreCache.save(store, key, input, config, summary, now)) {
                        throw new IOException("STALE");
                    }
                }
                state = "done";
            } finally {
                AiAutoSummaries.finishAttempt(this, profile, key, input.contentHash, state);
                AiAutoSummaries.resultUpdated(this);
            }
            ReaderNotifications.updateSummary(this, profile, key);
            return "摘要已生成并保存在本机。";
        }
    }

    @Override protected void onDestroy() {
        AiTransport.Cancellation current = running;
        if (current != null) current.cancel();
        if (key != null && status != null) unregisterReceiver(receiver);
        worker.shutdownNow();
        super.onDestroy();
    }

    private TextView note(LinearLayout parent, String value, int size, int color) {
        TextView view = ReaderUi.text(this, value, size, color); view.setLineSpacing(dp(3), 1f); view.setPadding(0, dp(10), 0, dp(8));
        parent.addView(view); return view;
    }

    private Button button(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setMinHeight(dp(48));
        button.setOnClickListener(v -> action.run()); parent.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    private int dp(int value) { return ReaderUi.dp(this, value); }
}
