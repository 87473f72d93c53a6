/*
 * Builds a two-level settings screen for one campus notice profile: a menu of five categories, and
 * a page built in code from small row helpers for four of them, while the AI category opens a
 * separate activity. Most controls start from ReaderPreferences. The three cache-retention
 * spinners are then overwritten on a single background worker with the policy read from
 * CampusNoticeStore, and Save stays disabled until that load succeeds. Saving writes preferences
 * on the UI thread and reschedules background refresh, then stores the retention policy and prunes
 * images on the worker. The same worker also serializes cleaning and the usage report, and every
 * result posted back to the UI first checks that the activity is not destroyed.
 */
package org.zenrilix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenrilix.notices.CacheStats;
import org.zenrilix.notices.CampusNoticeStore;
import org.zenrilix.notices.RetentionPolicy;

public final class ReaderSettingsActivity extends Activity {
    /**
     * One thread runs every store access from this screen, so loading, saving, cleaning and usage
     * reads happen in submission order and never overlap; onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ReaderPreferences prefs;
    private String profile;
    /**
     * Spinner positions index straight into these parallel value arrays, so each array must keep
     * the order and length of its spinner's labels.
     */
    private final int[] minutes = {15, 30, 60, 180, 360};
    private final int[] counts = {100, 300, 500, 1000};
    /**
     * Body limits in bytes: 5 MiB is 5,242,880, 20 MiB is 20,971,520 and 50 MiB is 52,428,800.
     */
    private final long[] bodyLimits = {5L * 1024L * 1024L, 20L * 1024L * 1024L, 50L * 1024L * 1024L};
    /**
     * Read retention in milliseconds: 0 cleans at once, 86,400,000 is 24 hours and 604,800,000 is
     * seven days, while -1 is the choice labelled as cleaning only at the capacity limit.
     */
    private final long[] ages = {0L, 24L * 60L * 60_000L, 7L * 24L * 60L * 60_000L, -1L};
    /**
     * Image cache limits in bytes, where 0 is the choice labelled as caching no images.
     */
    private final long[] imageLimits = {0L, 16L * 1024L * 1024L, 40L * 1024L * 1024L, 80L * 1024L * 1024L};
    private Spinner textSize;
    private Switch refreshOnOpen;
    private Switch portalRestore;
    private Switch background;
    private Spinner interval;
    private Spinner pictures;
    private Switch wifi;
    private Switch notifications;
    private Spinner entries;
    private Spinner body;
    private Spinner age;
    private TextView usage;
    private TextView pageTitle;
    private TextView done;
    private TextView left;
    private LinearLayout pageContainer;
    /**
     * Pages in build order: reading display, refresh and reminders, storage, about. There are four
     * pages for five titles, so showCategory maps menu positions onto this list.
     */
    private final List<LinearLayout> categories = new ArrayList<>();
    /**
     * -1 means the category menu is showing; otherwise this holds the menu position of the open
     * page.
     */
    private int selectedCategory = -1;
    /**
     * True from the start of save() until the worker reports back; it blocks a second save and
     * switches the button to its in-progress label.
     */
    private boolean saving;
    /**
     * Set only after the stored retention policy has been applied to the spinners; if that read
     * throws, it stays false and Save stays disabled for this activity instance.
     */
    private boolean policyLoaded;
    /**
     * Text zoom percentages matching the five size labels of the textSize spinner.
     */
    private final int[] zooms = {90, 100, 110, 125, 140};
    /**
     * Parallel to categoryDescriptions and to the icon names in showCategories, five entries each;
     * index 3 is the AI entry that has no page here.
     */
    private final String[] categoryTitles = {
            "阅读显示",
            "刷新与提醒",
            "离线存储",
            "AI 摘要",
            "关于",
    };
    private final String[] categoryDescriptions = {
            "正文字号与列表显示",
            "自动刷新、登录恢复和通知权限",
            "缓存容量、清理与下载",
            "配置服务和管理摘要",
            "版本与本地数据说明",
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = new ReaderPreferences(this);
        profile = getIntent().getStringExtra("profile");
        // Every store, credential and child activity on this screen is keyed by the profile, so
        // without it the activity closes before building any views.
        if (profile == null) {
            finish();
            return;
        }
        getWindow().setStatusBarColor(0xFFFFFFFF);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.reader_activity_settings_list);
        getWindow().getDecorView().setBackgroundColor(0xFFFFFFFF);
        pageContainer = findViewById(R.id.reader_ll_container);
        pageTitle = findViewById(R.id.reader_text_action_bar_title);
        done = findViewById(R.id.reader_text_action_bar_done);
        left = findViewById(R.id.reader_text_action_bar_left);
        pageTitle.setTextColor(0xFF19232D);
        done.setTextColor(0xFF245BC4);
        left.setTextColor(0xFF245BC4);
        ReaderUi.selectable(done);
        ReaderUi.selectable(left);
        pageTitle.setTextSize(22);
        done.setMinWidth(dp(48));
        left.setMinWidth(dp(48));
        left.setText("返回");
        left.setOnClickListener(view -> showCategories());
        // Provisional handler: showCategories at the end of onCreate calls updateDone, which
        // replaces it before the user can interact.
        done.setOnClickListener(view -> {
            if (selectedCategory < 0) {
                finish();
                return;
            }
            if (policyLoaded && !saving) {
                save();
            }
        });
        LinearLayout appearance = category();
        section(appearance, "阅读界面");
        // Text zoom lives in a separate reader-local preference file rather than in
        // ReaderPreferences; the default 100 maps to position 1, the standard size.
        textSize = select(group(appearance), "正文字号",
                new String[]{"较小  90%", "标准  100%", "较大  110%", "大  125%", "特大  140%"},
                index(zooms, getSharedPreferences("reader-local", MODE_PRIVATE)
                        .getInt("reader-text-zoom", 100)));
        note(appearance, "列表、杂志和卡片显示方式可在通知列表上方的阅读选项中切换。");
        LinearLayout refresh = category();
        section(refresh, "打开 App 时");
        LinearLayout opening = group(refresh);
        refreshOnOpen = toggle(opening, "打开时刷新", "先展示缓存，再检查新通知",
                prefs.isRefreshOnOpen());
        portalRestore = toggle(opening, "自动恢复门户登录",
                "只在前台恢复；需要密码时使用已保存且验证成功的凭据",
                prefs.isPortalAutoRestoreEnabled());
        section(refresh, "后台刷新");
        LinearLayout background = group(refresh);
        this.background = toggle(background, "后台定时刷新", "连接有效时自动检查新的校内通知",
                prefs.isBackgroundEnabled());
        // The stored interval is matched against minutes; a value not in the list shows the
        // 30-minute option and would be written back as 30 on the next save.
        interval = select(background, "刷新间隔",
                new String[]{"15 分钟", "30 分钟", "1 小时", "3 小时", "6 小时"},
                index(minutes, prefs.getIntervalMinutes()));
        wifi = toggle(background, "仅在 Wi-Fi 下刷新", "减少后台移动数据使用", prefs.isWifiOnly());
        notifications = toggle(background, "新通知提醒", "有新内容时在通知栏提醒",
                prefs.isNotificationsEnabled());
        action(background, "关注偏好与推荐", "主题、关注词、屏蔽词及本机推荐学习",
                () -> startActivity(new Intent(this, InterestsActivity.class)
                        .putExtra("profile", profile)), false);
        note(refresh, "后台刷新由系统安排，省电模式可能使其延迟。认证失效后，打开 App 可尝试恢复；需要验证码时仍须本人完成。修改后请点右上角“保存”。");
        section(refresh, "门户账号");
        action(group(refresh), "删除本机门户密码", "离线也可删除；保留通知与阅读状态",
                () -> new AlertDialog.Builder(this)
                        .setTitle("删除已保存的门户密码？")
                        .setMessage("将停止使用当前账号的已保存密码自动登录，已有网页登录会话仍可使用。")
                        .setPositiveButton("删除密码", (dialog, which) -> {
                            try {
                                // Credentials are cleared and the portal session paused only for
                                // profiles of the form campus: followed by 64 lowercase hex
                                // digits; any exception from either call shows the retry toast
                                // instead.
                                if (profile != null && profile.matches("campus:[a-f0-9]{64}")) {
                                    new PortalCredentialStore(this, profile).clear();
                                    PortalSessionCoordinator.pause(this, profile);
                                }
                                Toast.makeText(this, "已清除本机门户密码", Toast.LENGTH_SHORT).show();
                            } catch (Exception error) {
                                Toast.makeText(this, "凭据清理未完成，请重试", Toast.LENGTH_LONG).show();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show(), true);
        section(refresh, "系统权限");
        LinearLayout system = group(refresh);
        action(system, "刷新与提醒记录", "查看为什么提醒或没有提醒",
                () -> startActivity(new Intent(this, NotificationHistoryActivity.class)
                        .putExtra("profile", profile)), false);
        action(system, "通知权限与通知渠道", "管理系统允许的提醒方式",
                () -> SettingsSupport.openNotifications(this), false);
        action(system, "发送测试通知", "按已保存的提醒设置发送一条测试",
                () -> Toast.makeText(this, ReaderNotifications.postTest(this)
                        ? "测试通知已发出，请查看通知栏"
                        : "通知未获允许或已关闭；请先保存设置并检查系统权限",
                        Toast.LENGTH_LONG).show(), false);
        action(system, "电池与后台运行设置", "查看系统对后台活动的限制",
                () -> SettingsSupport.openBatterySettings(this), false);
        action(system, "自启动设置说明", "不同手机的设置位置可能不同",
                () -> new AlertDialog.Builder(this)
                        .setTitle("允许后台运行 / 自启动")
                        .setMessage("请在应用信息或电池管理中，为北邮人信息允许后台活动、自启动（若有此项）。在最近任务界面查看本应用菜单，按需使用“锁定”。\n\n这些操作由你在系统中完成，可减少限制，仍不能保证进程永久运行。强行停止后需重新打开 App，才能恢复任务。通知权限、登录状态和网络也会影响到达。")
                        .setPositiveButton("打开应用信息", (dialog, which) -> SettingsSupport.openAppDetails(this))
                        .setNegativeButton("返回", null)
                        .show(), false);
        LinearLayout storage = category();
        section(storage, "阅读缓存");
        LinearLayout limits = group(storage);
        // These three selections start from preferences and are replaced by the store's own policy
        // once the worker load at the end of onCreate finishes.
        entries = select(limits, "最多保留的完整正文",
                new String[]{"100 条", "300 条", "500 条", "1000 条"},
                index(counts, prefs.getMaxCachedEntries()));
        body = select(limits, "正文总量上限", new String[]{"5 MiB", "20 MiB", "50 MiB"},
                index(bodyLimits, prefs.getMaxBodyBytes()));
        age = select(limits, "已读正文自动清理",
                new String[]{"读后立即清理", "读后 24 小时", "读后 7 天", "仅达到容量上限时清理"},
                index(ages, prefs.getReadRetentionMs()));
        pictures = select(limits, "图片缓存上限",
                new String[]{"不缓存图片", "16 MiB", "40 MiB", "80 MiB"},
                index(imageLimits, prefs.getImageCacheLimitBytes()));
        note(storage, "清理正文仍保留标题、原文地址、阅读状态和标签。稍后读及带标签的正文优先保留，但仍受容量上限约束。已保存到相册或导出的文件不受影响。");
        section(storage, "存储与运行状态");
        LinearLayout maintenance = group(storage);
        // Placeholder text until updateUsage posts the finished report from the worker.
        usage = ReaderUi.text(this, "正在读取缓存用量…", 13, 0xFF56616F);
        usage.setLineSpacing(dp(5), 1f);
        usage.setPadding(dp(16), dp(16), dp(16), dp(16));
        maintenance.addView(usage);
        action(maintenance, "清理已读正文与图片", "保留稍后读、带标签正文和全部阅读状态",
                () -> clean(false), false);
        action(maintenance, "清理全部正文缓存", "保留标题、阅读状态和标签",
                () -> new AlertDialog.Builder(this)
                        .setTitle("清理全部正文缓存？")
                        .setMessage("再次阅读需要联网获取正文。稍后读和带标签内容的正文也会清理，但阅读状态与标签保留；已保存到相册或导出的文件不受影响。")
                        .setPositiveButton("清理正文缓存", (dialog, which) -> clean(true))
                        .setNegativeButton("取消", null)
                        .show(), true);
        action(maintenance, "下载文件管理", "查看、导出或清理图片与附件",
                () -> MediaActions.viewDownloads(this), false);
        LinearLayout about = category();
        section(about, "北邮人信息");
        note(about, "北邮人信息  " + version() + "\n信息门户、偏好推荐与本地阅读管理。");
        note(about, "通知缓存、已读、稍后读和标签保存在本机。校园连接和信息门户登录可从侧边栏进入。");
        action(about, "自愿填写体验问卷", "仅在本机填写，可预览后自行分享",
                () -> startActivity(new Intent(this, SurveyActivity.class)
                        .putExtra("profile", profile)), false);
        // The menu is shown before the policy load starts so it appears at once, with page saving
        // blocked until policyLoaded turns true.
        showCategories();
        // Loads the per-profile retention policy off the UI thread; try-with-resources closes the
        // store once the callback is posted, and the callback reads only the returned policy
        // object.
        worker.execute(() -> {
            try (CampusNoticeStore local = new CampusNoticeStore(this, profile)) {
                RetentionPolicy current = local.getRetentionPolicy();
                runOnUiThread(() -> {
                    // Queued tasks keep running after onDestroy because shutdown does not cancel
                    // them, so each posted callback returns early once the activity is destroyed.
                    if (isDestroyed()) {
                        return;
                    }
                    entries.setSelection(index(counts, current.maxCachedEntries));
                    body.setSelection(index(bodyLimits, current.maxBodyBytes));
                    age.setSelection(index(ages, current.readRetentionMillis));
                    policyLoaded = true;
                    // Re-evaluates the Done button now that saving is possible.
                    updateDone();
                });
            } catch (RuntimeException error) {
                runOnUiThread(() -> {
                    if (!isDestroyed()) {
                        Toast.makeText(this, "读取当前账号设置失败，请返回后重试", Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Runs after either outcome, as a further store access on the same worker thread.
            updateUsage();
        });
    }

    /**
     * Each call appends a page to categories, so the order of category() calls in onCreate fixes
     * each page's index.
     */
    private LinearLayout category() {
        LinearLayout category = column();
        category.setBackgroundColor(0xFFFFFFFF);
        categories.add(category);
        return category;
    }

    /**
     * Returns to the menu state and rebuilds every menu row from the title, description and icon
     * arrays each time it is shown.
     */
    private void showCategories() {
        selectedCategory = -1;
        pageTitle.setText("设置");
        left.setVisibility(View.INVISIBLE);
        pageContainer.removeAllViews();
        String[] iconNames = {
                "settings_interface",
                "settings_notifications",
                "settings_miscellaneous",
                "summary",
                "settings_about",
        };
        for (int i = 0; i < categoryTitles.length; i++) {
            View row = getLayoutInflater().inflate(R.layout.reader_item_settings,
                    pageContainer, false);
            ((TextView) row.findViewById(R.id.reader_main_text)).setText(categoryTitles[i]);
            ((TextView) row.findViewById(R.id.reader_main_text)).setTextColor(0xFF19232D);
            ((TextView) row.findViewById(R.id.reader_settings_description))
                    .setText(categoryDescriptions[i]);
            ((ImageView) row.findViewById(R.id.reader_left_icon)).setImageDrawable(
                    ReaderUi.icon(this, iconNames[i], 0xFF19232D));
            ((ImageView) row.findViewById(R.id.reader_right_icon)).setColorFilter(0xFF56616F);
            row.findViewById(R.id.reader_line).setBackgroundColor(0xFFDCE2E8);
            selectable(row);
            // A per-iteration copy, because the click lambda needs an effectively final value.
            int destination = i;
            row.setOnClickListener(view -> showCategory(destination));
            pageContainer.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The menu state always leaves Done enabled, with the finish label.
        updateDone();
        scrollToTop();
    }

    private void showCategory(int position) {
        // The AI summary settings live in their own activity and have no page here.
        if (position == 3) {
            startActivity(new Intent(this, AiSettingsActivity.class)
                    .putExtra("profile", profile));
            return;
        }
        selectedCategory = position;
        pageTitle.setText(categoryTitles[position]);
        left.setVisibility(View.VISIBLE);
        pageContainer.removeAllViews();
        // Menu position 4, About, is the fourth built page, index 3, because position 3 has no
        // page; positions 0 to 2 map straight through.
        pageContainer.addView(categories.get(position == 4 ? 3 : position));
        updateDone();
        scrollToTop();
    }

    /**
     * Derives the label, enablement and click handler from selectedCategory, saving and
     * policyLoaded, so it must run after any of them changes. Menu and About never save, so their
     * button is always enabled; a settings page shows the saving label while a save runs and is
     * enabled only when the policy is loaded and no save is running.
     */
    private void updateDone() {
        boolean menu = selectedCategory < 0;
        boolean about = selectedCategory == 4;
        done.setText(menu || about ? "完成" : saving ? "保存中…" : "保存");
        done.setEnabled(menu || about || (policyLoaded && !saving));
        done.setAlpha(done.isEnabled() ? 1f : 0.4f);
        // The handler is reinstalled on every call and captures about from that call, so it
        // reflects the state at the most recent updateDone.
        done.setOnClickListener(view -> {
            if (about) {
                showCategories();
                return;
            }
            if (selectedCategory < 0) {
                finish();
                return;
            }
            if (policyLoaded && !saving) {
                save();
            }
        });
    }

    private void scrollToTop() {
        View parent = (View) pageContainer.getParent();
        if (parent instanceof ScrollView) {
            // Posted so the scroll runs after the newly added views have been laid out.
            parent.post(() -> ((ScrollView) parent).scrollTo(0, 0));
        }
    }

    private void selectable(View view) {
        ReaderUi.selectable(view);
    }

    private void save() {
        // Repeats the button's guard, so no second save starts while one is running and nothing is
        // saved before the stored policy is known.
        if (!policyLoaded || saving) {
            return;
        }
        saving = true;
        updateDone();
        // Built from the spinner positions before anything is written, so preferences and the
        // store receive the same values; for example, positions 1, 1 and 2 give 300 entries,
        // 20,971,520 bytes and 604,800,000 ms.
        RetentionPolicy policy = new RetentionPolicy(
                counts[entries.getSelectedItemPosition()],
                bodyLimits[body.getSelectedItemPosition()],
                ages[age.getSelectedItemPosition()]);
        prefs.setRefreshOnOpen(refreshOnOpen.isChecked());
        prefs.setPortalAutoRestoreEnabled(portalRestore.isChecked());
        prefs.setBackgroundEnabled(background.isChecked());
        prefs.setIntervalMinutes(minutes[interval.getSelectedItemPosition()]);
        prefs.setWifiOnly(wifi.isChecked());
        prefs.setNotificationsEnabled(notifications.isChecked());
        prefs.setMaxCachedEntries(policy.maxCachedEntries);
        prefs.setMaxBodyBytes(policy.maxBodyBytes);
        prefs.setReadRetentionMs(policy.readRetentionMillis);
        prefs.setImageCacheLimitBytes(imageLimits[pictures.getSelectedItemPosition()]);
        // apply() commits the zoom asynchronously, separately from the ReaderPreferences writes
        // above.
        getSharedPreferences("reader-local", MODE_PRIVATE).edit()
                .putInt("reader-text-zoom", zooms[textSize.getSelectedItemPosition()]).apply();
        ReaderNotifications.initialize(this);
        // When reminders have just been switched off, notifications that are already posted are
        // removed as well.
        if (!prefs.isNotificationsEnabled()) {
            ReaderNotifications.clearAll(this);
        }
        // Scheduling runs on the UI thread after the new preferences are written; its result only
        // chooses the toast text below.
        boolean scheduled = RefreshScheduler.schedule(this);
        // On the worker the policy is stored first, then images are pruned, then the report is
        // rebuilt, so the report reflects the pruned cache.
        worker.execute(() -> {
            try {
                try (CampusNoticeStore local = new CampusNoticeStore(this, profile)) {
                    local.setRetentionPolicy(policy);
                }
                ImageCacheMaintenance.prune(this, profile);
                updateUsage();
                runOnUiThread(() -> {
                    if (isDestroyed()) {
                        return;
                    }
                    saving = false;
                    // Success returns to the menu, while the failure branch keeps the page open
                    // and re-enables Save through updateDone.
                    showCategories();
                    Toast.makeText(this,
                            scheduled || !prefs.isBackgroundEnabled() ? "设置已保存"
                                    : "设置已保存，但系统未接受后台任务；请检查后台设置",
                            Toast.LENGTH_LONG).show();
                });
            } catch (RuntimeException error) {
                runOnUiThread(() -> {
                    if (isDestroyed()) {
                        return;
                    }
                    saving = false;
                    updateDone();
                    Toast.makeText(this, "缓存设置保存失败，请重试", Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * With all set, every cached body is cleared; otherwise only read bodies are. The store
     * returns the count for the toast, and if it throws, image pruning and the usage refresh are
     * skipped.
     */
    private void clean(boolean all) {
        worker.execute(() -> {
            int cleared;
            try (CampusNoticeStore local = new CampusNoticeStore(this, profile)) {
                cleared = all ? local.clearBodies() : local.clearReadBodies();
            } catch (RuntimeException error) {
                runOnUiThread(() -> Toast.makeText(this, "正文清理失败，请重试", Toast.LENGTH_LONG).show());
                return;
            }
            ImageCacheMaintenance.prune(this, profile);
            updateUsage();
            runOnUiThread(() -> Toast.makeText(this,
                    "已清理 " + cleared + " 篇正文，阅读状态和标签保留",
                    Toast.LENGTH_LONG).show());
        });
    }

    /**
     * Must run on the worker, because it opens the store and reads preferences synchronously
     * before posting one finished string to the UI; every caller here submits it to worker.
     */
    private void updateUsage() {
        try (CampusNoticeStore local = new CampusNoticeStore(this, profile)) {
            CacheStats current = local.stats();
            // A stored time of 0 means no such run has been recorded, and the report shows the
            // placeholder text instead of a date.
            long checked = prefs.getLastSuccessfulMillis(profile);
            String report = "完整正文   " + current.cachedBodies + " 篇，"
                    + mb(current.bodyBytes) + " MiB\n"
                    + "阅读图片   " + mb(ImageCacheMaintenance.size(this, profile)) + " MiB\n"
                    + "轻量历史   " + current.totalEntries + " 条（含已清正文的记录）\n"
                    + "通知权限   " + (ReaderNotifications.canPost(this) ? "已允许" : "未允许，请打开系统通知权限")
                    + "\n电池限制   " + batteryState()
                    + "\n后台间隔   " + prefs.getIntervalMinutes() + " 分钟（系统择机执行）\n"
                    + "最近成功   " + (checked == 0L ? "尚无完整成功记录" : DateFormat.format("MM-dd HH:mm", checked))
                    + "\n最近尝试   " + (prefs.getLastAttemptMillis(profile) == 0L ? "尚未执行"
                            : DateFormat.format("MM-dd HH:mm", prefs.getLastAttemptMillis(profile))
                            + "  " + resultText(prefs.getLastResult(profile)));
            runOnUiThread(() -> {
                if (!isDestroyed()) {
                    usage.setText(report);
                }
            });
        } catch (RuntimeException error) {
            runOnUiThread(() -> {
                if (!isDestroyed()) {
                    usage.setText("暂时无法读取缓存用量，请返回后重试。");
                }
            });
        }
    }

    /**
     * If the power service is missing or not exempting this package, the report says optimization
     * applies; a runtime failure falls back to a generic prompt so the report still renders.
     */
    private String batteryState() {
        try {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            if (power != null && power.isIgnoringBatteryOptimizations(getPackageName())) {
                return "已忽略系统电池优化；厂商设置仍需自行检查";
            }
            return "受系统电池优化管理，可查看后台设置";
        } catch (RuntimeException error) {
            return "请在系统中检查";
        }
    }

    /**
     * Returns an empty string when the package lookup fails, so the About note shows the app name
     * without a version.
     */
    private String version() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException error) {
            return "";
        }
    }

    /**
     * Maps a stored refresh result code to display text; any code not listed gets the generic
     * incomplete-refresh message.
     */
    private static String resultText(String result) {
        switch (result) {
            case "SUCCESS":
                return "成功";
            case "PARTIAL":
                return "部分成功";
            case "BUSY":
                return "已有刷新进行中";
            case "TUNNEL_REQUIRED":
                return "等待校园连接";
            case "PORTAL_LOGIN_REQUIRED":
                return "等待门户登录";
            case "CANCELLED":
                return "已停止";
            default:
                return "未完成，请检查网络或登录";
        }
    }

    /**
     * Divides by 1,048,576 and keeps one decimal; Locale.ROOT keeps a dot as the separator, so
     * 1,572,864 bytes gives 1.5.
     */
    private static String mb(long bytes) {
        return String.format(Locale.ROOT, "%.1f", bytes / 1_048_576d);
    }

    private int dp(int value) {
        return ReaderUi.dp(this, value);
    }

    private LinearLayout column() { LinearLayout value = new LinearLayout(this); value.setOrientation(LinearLayout.VERTICAL); return value; }
    private void line(LinearLayout parent) { View value = new View(this); value.setBackgroundColor(0xFFDCE2E8); parent.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1))); }

    private void section(LinearLayout parent, String title) { TextView value = ReaderUi.text(this, title, 15, 0xFF56616F); value.setBackgroundColor(0xFFF4F6F8); value.setPadding(dp(20), dp(20), dp(20), dp(12)); parent.addView(value); }

    private LinearLayout group(LinearLayout parent) { LinearLayout value = column(); value.setBackgroundColor(0xFFFFFFFF); parent.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return value; }
    private void note(LinearLayout parent, String text) { TextView value = ReaderUi.text(this, text, 14, 0xFF56616F); value.setLineSpacing(dp(4), 1f); value.setPadding(dp(16), dp(12), dp(16), dp(16)); parent.addView(value); }

    /**
     * Adds a one-pixel-high divider line before every row except the first in its group, so
     * dividers only appear between rows.
     */
    private LinearLayout cell(LinearLayout parent) {
        if (parent.getChildCount() > 0) {
            line(parent);
        }
        LinearLayout value = new LinearLayout(this);
        value.setGravity(Gravity.CENTER_VERTICAL);
        value.setPadding(dp(20), dp(14), dp(20), dp(14));
        value.setMinimumHeight(dp(70));
        parent.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return value;
    }
    /**
     * The text column gets zero width and weight 1, so it fills the space the trailing switch or
     * arrow leaves; an empty summary adds no second line.
     */
    private void caption(LinearLayout parent, String title, String summary, int color) { LinearLayout text = column(); text.addView(ReaderUi.text(this, title, 16, color)); if (!summary.isEmpty()) { TextView help = ReaderUi.text(this, summary, 14, 0xFF56616F); help.setPadding(0, dp(5), 0, 0); text.addView(help); } parent.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); }
    /**
     * A tap anywhere on the row flips the switch, and the title doubles as its accessibility
     * description.
     */
    private Switch toggle(LinearLayout parent, String title, String summary, boolean checked) { LinearLayout row = cell(parent); caption(row, title, summary, 0xFF19232D); Switch value = new Switch(this); value.setChecked(checked); value.setContentDescription(title); value.setMinimumHeight(dp(48)); value.setPadding(dp(12), 0, 0, 0); row.addView(value); selectable(row); row.setOnClickListener(view -> value.toggle()); return value; }
    /**
     * The generated id lets the label be announced for the spinner, and the row is vertical so the
     * spinner sits below its title.
     */
    private Spinner select(LinearLayout parent, String title, String[] values, int selected) { LinearLayout row = cell(parent); row.setOrientation(LinearLayout.VERTICAL); row.setGravity(Gravity.START); TextView label = ReaderUi.text(this, title, 16, 0xFF19232D); row.addView(label); Spinner value = new Spinner(this); value.setId(View.generateViewId()); label.setLabelFor(value.getId()); value.setContentDescription(title); value.setMinimumHeight(dp(48)); ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); value.setAdapter(adapter); value.setSelection(selected); row.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48))); return value; }
    /**
     * The back icon rotated by 180 degrees serves as a forward arrow, and warning rows use a red
     * title for destructive actions.
     */
    private void action(LinearLayout parent, String title, String summary, Runnable action, boolean warning) { LinearLayout row = cell(parent); caption(row, title, summary, warning ? 0xFFB3261E : 0xFF19232D); ImageView arrow = new ImageView(this); arrow.setImageDrawable(ReaderUi.icon(this, "back", 0xFF56616F)); arrow.setRotation(180); LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dp(24), dp(24)); arrowParams.leftMargin = dp(16); row.addView(arrow, arrowParams); row.setClickable(true); selectable(row); row.setOnClickListener(view -> action.run()); }
    /**
     * Returns the position of an exact match, else position 1, or 0 for a one-element array; for
     * example, 45 in minutes has no match and returns 1.
     */
    private static int index(int[] values, int value) { for (int i = 0; i < values.length; i++) if (values[i] == value) return i; return Math.min(1, values.length - 1); }
    /**
     * Same rule for long values; the -1 sentinel in ages matches position 3 exactly instead of
     * falling back.
     */
    private static int index(long[] values, long value) { for (int i = 0; i < values.length; i++) if (values[i] == value) return i; return Math.min(1, values.length - 1); }

    @Override
    protected void onResume() {
        super.onResume();
        // usage is null when onCreate finished early for a missing profile, and the isShutdown
        // check avoids submitting to a worker already stopped, which would reject the task.
        if (usage != null && !worker.isShutdown()) {
            worker.execute(this::updateUsage);
        }
    }

    @Override
    public void onBackPressed() {
        // Back from an open page returns to the menu instead of leaving the activity.
        if (selectedCategory >= 0) {
            showCategories();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // shutdown lets already queued loads, saves and cleans finish, which is why their UI
        // callbacks check isDestroyed.
        worker.shutdown();
        super.onDestroy();
    }
}
