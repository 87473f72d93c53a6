package org.zenrilix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.zenrilix.notices.CampusNoticeStore;
import org.zenrilix.notices.NoticeKey;
import org.zenrilix.notices.NoticeTag;
import org.zenrilix.notices.SummaryInput;
import org.zenrilix.notices.SummaryRecord;
import org.json.JSONException;

public final class AiSummaryPresentation {
    private static final ExecutorService READERS = Executors.newFixedThreadPool(2);

    private AiSummaryPresentation() {
    }

    static void invalidateCache() {
        synchronized (MEMO) {
            MEMO.clear();
        }
    }

    public static Cached loadCached(Context context, String profile, NoticeKey key) {
        if (!AiProfile.owns(context, profile)) return null;
        try (CampusNoticeStore store = new CampusNoticeStore(context, profile)) {
            SummaryInput input = store.summaryInput(key);
            if (input == null) return null;
            AiSettings settings = new AiSettings(context, profile);
            AiSettings.Config config = settings.cacheConfig();
            String memoKey = profile + "|" + key.source + "|" + key.stableId
                    + "|" + input.contentHash + "|" + input.cacheGeneration + "|" + config.revision;
            synchronized (MEMO) {
                Memo memo = MEMO.get(memoKey);
                if (memo != null && (memo.cached != null || System.currentTimeMillis() - memo.at < 3_000L)) return memo.cached;
            }
            boolean full = AiCoreCache.hasFull(store, key);
            SummaryRecord coreRecord = AiCoreCache.find(store, key, input, config);
            Cached result = null;
            if (full) {
                PolicyLibrary.Snapshot library = new PolicyLibrary(context, profile).snapshot();
                AiEvidence.Snapshot summaryContext = AiAutoSummaries.context(input, library,
                        settings.automaticPolicies());
                SummaryRecord record = store.findSummary(key, input.contentHash,
                        AiAutoSummaries.cacheHash(summaryContext, config));
                if (record == null) {
                    // 按另一种政策设置再查一次本地缓存，复用同一策略快照。
                    AiEvidence.Snapshot onDemand = AiAutoSummaries.context(input, library, !settings.automaticPolicies());
                    SummaryRecord onDemandRecord = store.findSummary(key, input.contentHash,
                            AiAutoSummaries.cacheHash(onDemand, config));
                    if (onDemandRecord != null) {
                        summaryContext = onDemand;
                        record = onDemandRecord;
                    }
                }
                if (record != null) try {
                    result = new Cached(AiBriefSummary.parseCached(record.resultJson, summaryContext), null,
                            summaryContext, input, record.generatedAtMillis, config.revision);
                } catch (JSONException ignored) {
                }
                if (result == null) {
                    List<String> categories = new ArrayList<>();
                    for (NoticeTag tag : store.listTags()) categories.add(tag.name);
                    AiEvidence.Snapshot evidenceContext = AiEvidence.build(input, library, categories);
                    SummaryRecord legacyRecord = store.findSummary(key, input.contentHash,
                            evidenceContext.cacheHash(config.configHash));
                    if (legacyRecord != null) try {
                        result = new Cached(null, AiGroundedSummary.parseCached(legacyRecord.resultJson, evidenceContext),
                                evidenceContext, input, legacyRecord.generatedAtMillis, config.revision);
                    } catch (JSONException ignored) {
                    }
                }
            }
            if (result == null && coreRecord != null) {
                AiEvidence.Snapshot coreContext = AiAutoSummaries.context(input,
                        new PolicyLibrary.Snapshot(0L, Collections.emptyList()), false);
                result = new Cached(AiBriefSummary.parseCached(coreRecord.resultJson, coreContext), null,
                        coreContext, input, coreRecord.generatedAtMillis, config.revision, true);
            }
            // 读取期间账号可能已切走；不能把旧账号的摘要放入内存或返回给 UI。
            if (!AiProfile.owns(context, profile)) return null;
            synchronized (MEMO) {
                MEMO.put(memoKey, new Memo(result));
            }
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static View view(Activity activity, String profile, NoticeKey key) {
        return new Preview(activity, profile, key);
    }

    static void render(LinearLayout page, Activity activity, String profile, NoticeKey key, Cached cached) {
        note(page, "AI 摘要", 13, 0xFF245BC4);
        if (cached.coreOnly) note(page, "通知概要已保留；政策参考需重新生成后核对。", 12, 0xFF56616F);
        LinkedHashMap<String, Integer> numbers = new LinkedHashMap<>();
        ArrayList<AiBriefSummary.Reference> evidence = new ArrayList<>();
        if (cached.summary != null) {
            addClaim(page, activity, profile, key, cached, cached.summary.overview, numbers, evidence, 17);
            for (AiBriefSummary.Claim point : cached.summary.points) {
                note(page, point.kind, 12, 0xFF56616F);
                addClaim(page, activity, profile, key, cached, point, numbers, evidence, 15);
            }
            if (!cached.summary.tags.isEmpty()) note(page, String.join("  ·  ", cached.summary.tags), 12, 0xFF245BC4);
            if (!cached.summary.links.isEmpty()) {
                Button links = new Button(activity);
                links.setText("相关政策参考 · " + cached.summary.links.size() + " 项 ▾");
                links.setAllCaps(false);
                page.addView(links);
                LinearLayout box = new LinearLayout(activity);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setVisibility(View.GONE);
                page.addView(box);
                links.setOnClickListener(view -> box.setVisibility(
                        box.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
                for (AiGroundedSummary.Link link : cached.summary.links) {
                    TextView linkText = note(box, link.policy.title + " · 适用性待核对", 14, 0xFF245BC4);
                    linkText.setMinHeight(dp(activity, 48));
                    linkText.setOnClickListener(view -> showEvidence(activity, profile, key, cached,
                            new AiBriefSummary.Reference(link.policy, link.policy.text)));
                }
            }
            if (cached.summary.discarded > 0) note(page, "部分表述未通过校验，已隐藏或改为原文摘录。", 12, 0xFF56616F);
        } else {
            // 兼容旧版缓存。
            note(page, "原文摘录（旧版缓存）", 12, 0xFF56616F);
            for (AiGroundedSummary.Field field : cached.legacy.fields) {
                if (field.evidence.isEmpty()) continue;
                AiEvidence.Unit unit = field.evidence.get(0);
                String quote = unit.text.length() > 180
                        ? unit.text.substring(0, 180) : unit.text;
                addClaim(page, activity, profile, key, cached, new AiBriefSummary.Claim(field.label, quote,
                        new ArrayList<>(Collections.singletonList(
                                new AiBriefSummary.Reference(unit, quote))), true), numbers, evidence, 15);
            }
        }
        note(page, "点击右上角数字核对依据 · AI 可能遗漏或误解条件", 12, 0xFF56616F);
        Runnable check = new Runnable() {
            public void run() {
                if (!page.isAttachedToWindow()) return;
                if (!current(activity, profile, key, cached)) {
                    page.removeAllViews();
                    note(page, "资料或账号已变化，请重新打开预览。", 14, 0xFF56616F);
                    return;
                }
                page.postDelayed(this, 1_500L);
            }
        };
        page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {
                page.postDelayed(check, 1_500L);
            }

            public void onViewDetachedFromWindow(View view) {
                page.removeCallbacks(check);
            }
        });
        if (page.isAttachedToWindow()) page.postDelayed(check, 1_500L);
    }

    private static void addClaim(LinearLayout page, Activity activity, String profile,
                                 NoticeKey key, Cached cached, AiBriefSummary.Claim claim,
                                 Map<String, Integer> numbers,
                                 List<AiBriefSummary.Reference> evidence, int textSize) {
        SpannableStringBuilder text = new SpannableStringBuilder(claim.text);
        for (AiBriefSummary.Reference reference : claim.references) {
            String identity = reference.unit.id + "\u0000" + reference.quote;
            Integer number = numbers.get(identity);
            if (number == null) {
                number = evidence.size() + 1;
                numbers.put(identity, number);
                evidence.add(reference);
            }
            int start = text.length();
            text.append(" ").append(Integer.toString(number)).append(" ");
            int end = text.length();
            text.setSpan(new SuperscriptSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new RelativeSizeSpan(0.78f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    showEvidence(activity, profile, key, cached, reference);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView target = note(page, "", textSize, 0xFF19232D);
        target.setText(text);
        target.setMovementMethod(LinkMovementMethod.getInstance());
        target.setHighlightColor(0xFFE7EFFF);
        if (claim.excerpt) note(page, "原文摘录", 11, 0xFF56616F);
    }

    private static boolean current(Activity activity, String profile, NoticeKey key, Cached cached) {
        if (activity.isDestroyed() || !AiProfile.owns(activity, profile)
                || new AiSettings(activity, profile).revision() != cached.settingsRevision) return false;
        try (CampusNoticeStore store = new CampusNoticeStore(activity, profile)) {
            SummaryInput current = store.summaryInput(key);
            if (current == null || current.cacheGeneration != cached.source.cacheGeneration
                    || !current.contentHash.equals(cached.source.contentHash)) return false;
            return cached.context.policyCount() == 0
                    || new PolicyLibrary(activity, profile).isCurrent(cached.context.libraryRevision);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static void showEvidence(Activity activity, String profile, NoticeKey key,
                                     Cached cached, AiBriefSummary.Reference reference) {
        if (!current(activity, profile, key, cached)) {
            Toast.makeText(activity, "资料已变化，请重新打开摘要", Toast.LENGTH_SHORT).show();
            return;
        }
        AiEvidence.Unit unit = reference.unit;
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(activity, 20), dp(activity, 12), dp(activity, 20), dp(activity, 20));
        note(body, unit.kind.equals("policy") ? "政策参考 · 适用性待核对" : "通知原文", 13, 0xFF245BC4);
        note(body, unit.title, 17, 0xFF19232D);
        note(body, (unit.kind.equals("policy") ? "第 " + unit.page + " 页 · " : "")
                + "第 " + unit.paragraph + " 段\n" + unit.meta, 12, 0xFF56616F);
        SpannableString highlighted = new SpannableString(unit.sourceText);
        if (reference.start >= 0 && reference.end <= highlighted.length()) {
            highlighted.setSpan(new BackgroundColorSpan(0xFFFFEB99), reference.start, reference.end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView source = note(body, "", 15, 0xFF19232D);
        source.setText(highlighted);
        source.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("原文依据").setView(scroll)
                .setPositiveButton("返回预览", null).create();
        // Activity 停止或销毁时关闭对话框。
        Application.ActivityLifecycleCallbacks watcher = new Application.ActivityLifecycleCallbacks() {
            public void onActivityStopped(Activity target) {
                if (target == activity) dialog.dismiss();
            }

            public void onActivityDestroyed(Activity target) {
                if (target == activity) dialog.dismiss();
            }

            public void onActivityCreated(Activity target, Bundle ignored) {
            }

            public void onActivityPaused(Activity target) {
            }

            public void onActivityResumed(Activity target) {
            }

            public void onActivitySaveInstanceState(Activity target, Bundle ignored) {
            }

            public void onActivityStarted(Activity target) {
            }
        };
        dialog.setOnShowListener(ignored -> {
            Window window = dialog.getWindow();
            if (window != null) {
                // 禁止截屏和录屏。
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.68));
            }
            source.post(() -> {
                if (source.getLayout() != null) scroll.scrollTo(0,
                        source.getTop() + source.getLayout().getLineTop(
                                source.getLayout().getLineForOffset(
                                        Math.min(reference.start, source.length()))));
            });
        });
        Runnable accountWatch = new Runnable() {
            public void run() {
                if (!dialog.isShowing()) return;
                if (!current(activity, profile, key, cached)) {
                    dialog.dismiss();
                    return;
                }
                body.postDelayed(this, 1_000L);
            }
        };
        dialog.setOnDismissListener(ignored -> {
            body.removeCallbacks(accountWatch);
            activity.getApplication().unregisterActivityLifecycleCallbacks(watcher);
        });
        activity.getApplication().registerActivityLifecycleCallbacks(watcher);
        dialog.show();
        body.postDelayed(accountWatch, 1_000L);
    }

    private static TextView note(LinearLayout target, String value, int size, int color) {
        TextView text = ReaderUi.text(target.getContext(), value, size, color);
        text.setPadding(0, dp(target.getContext(), 6), 0, dp(target.getContext(), 6));
        text.setLineSpacing(dp(target.getContext(), 3), 1f);
        target.addView(text);
        return text;
    }

    private static int dp(Context context, int value) {
        return ReaderUi.dp(context, value);
    }

    private static final class Preview extends LinearLayout {
        final Activity activity;
        final String profile;
        final NoticeKey key;
        final Context app;
        final Handler main = new Handler(Looper.getMainLooper());
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reload();
            }
        };
        final Runnable accountCheck = new Runnable() {
            public void run() {
                if (!attached) return;
                if (!AiProfile.owns(activity, profile)) {
                    generation++;
                    removeAllViews();
                    note(Preview.this, "账号已变化，请重新打开预览。", 14, 0xFF56616F);
                    return;
                }
                main.postDelayed(this, 1_000L);
            }
        };
        Future<?> load;
        long generation;
        boolean attached, registered;

        Preview(Activity activity, String profile, NoticeKey key) {
            super(activity);
            this.activity = activity;
            this.profile = profile;
            this.key = key;
            this.app = activity.getApplicationContext();
            setOrientation(VERTICAL);
            setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 12));
            note(this, "正在读取本机摘要…", 14, 0xFF56616F);
        }

        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            attached = true;
            if (!registered) {
                IntentFilter filter = new IntentFilter(AiAutoSummaries.ACTION_UPDATED);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    app.registerReceiver(receiver, filter);
                }
                registered = true;
            }
            reload();
            main.post(accountCheck);
        }

        protected void onDetachedFromWindow() {
            attached = false;
            generation++;
            if (registered) {
                app.unregisterReceiver(receiver);
                registered = false;
            }
            if (load != null) load.cancel(true);
            main.removeCallbacks(accountCheck);
            super.onDetachedFromWindow();
        }

        void reload() {
            if (!attached) return;
            long current = ++generation;
            if (load != null) load.cancel(true);
            load = READERS.submit(() -> {
                Cached cached = loadCached(activity, profile, key);
                main.post(() -> {
                    if (!attached || generation != current || activity.isDestroyed()) return;
                    removeAllViews();
                    if (!AiProfile.owns(activity, profile)) {
                        note(this, "账号已变化，请重新打开预览。", 14, 0xFF56616F);
                        return;
                    }
                    LinearLayout body = new LinearLayout(activity);
                    body.setOrientation(VERTICAL);
                    addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    if (cached == null) {
                        note(body, new AiSettings(activity, profile).automaticEnabled()
                                ? AiAutoSummaries.status(activity, profile, key)
                                : "暂无摘要，可在 AI 服务设置开启自动摘要。",
                                14, 0xFF56616F);
                    } else {
                        render(body, activity, profile, key, cached);
                    }
                });
            });
        }
    }

    public static final class Cached {
        public final AiBriefSummary summary;
        public final AiGroundedSummary legacy;
        public final AiEvidence.Snapshot context;
        public final SummaryInput source;
        public final long generatedAtMillis;
        public final long settingsRevision;
        public final String snippet;
        public final boolean coreOnly;

        Cached(AiBriefSummary summary, AiGroundedSummary legacy, AiEvidence.Snapshot context,
               SummaryInput source, long generatedAtMillis, long settingsRevision) {
            this(summary, legacy, context, source, generatedAtMillis, settingsRevision, false);
        }

        Cached(AiBriefSummary summary, AiGroundedSummary legacy, AiEvidence.Snapshot context,
               SummaryInput source, long generatedAtMillis, long settingsRevision, boolean coreOnly) {
            this.summary = summary;
            this.legacy = legacy;
            this.context = context;
            this.source = source;
            this.generatedAtMillis = generatedAtMillis;
            this.settingsRevision = settingsRevision;
            this.coreOnly = coreOnly;
            if (summary != null) {
                this.snippet = summary.snippet();
                return;
            }
            String plain = "";
            for (AiGroundedSummary.Field field : legacy.fields) {
                if (!field.evidence.isEmpty()) {
                    plain = field.evidence.get(0).text;
                    break;
                }
            }
            this.snippet = plain.length() > 100 ? plain.substring(0, 100) + "…" : plain;
        }
    }

    private static final class Memo {
        final Cached cached;
        final long at = System.currentTimeMillis();

        Memo(Cached cached) {
            this.cached = cached;
        }
    }

    private static final Map<String, Memo> MEMO =
            new LinkedHashMap<String, Memo>(128, 0.75f, true) {
                protected boolean removeEldestEntry(Map.Entry<String, Memo> entry) {
                    return size() > 128;
                }
            };
}
