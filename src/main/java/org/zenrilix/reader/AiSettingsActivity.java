/*
 * Builds a settings screen in code for the profile named in the launching intent, loading values
 * from AiSettings and writing them back when the user saves. Widgets are kept in fields so save,
 * selectProvider and the listeners can read them later. A provider choice stays in memory until
 * save passes it to AiSettings. Cache clearing runs on a single worker thread under
 * AiSettings.LOCK and posts its result back to the UI thread. The AiProfile.owns check runs on
 * create, on resume and again before each write, and the activity finishes when it fails.
 */
package org.zenrilix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenrilix.notices.CampusNoticeStore;

public final class AiSettingsActivity extends Activity {
    public static final String EXTRA_PROFILE = "profile";
    /**
     * Null when the intent carries no extra; onResume skips its check in that case.
     */
    private String profile;
    private AiSettings settings;
    /**
     * Changed by selectProvider without being persisted; only save hands it to settings.save.
     */
    private AiProvider provider;
    private Switch enabled;
    private CheckBox automatic;
    private CheckBox automaticPolicies;
    private EditText endpoint;
    private EditText model;
    private EditText key;
    private SeekBar dailyLimit;
    private TextView providerLabel;
    private TextView status;
    /**
     * A single thread makes cache clears run one at a time and off the UI thread; onDestroy shuts
     * it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE keeps the screen, including the key field, out of screenshots and the
        // recent-apps preview.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        profile = getIntent().getStringExtra(EXTRA_PROFILE);
        // Finishing here returns before any widget exists, so every other field stays null for
        // this instance.
        if (!AiProfile.owns(this, profile)) {
            finish();
            return;
        }
        settings = new AiSettings(this, profile);
        provider = settings.provider();
        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setPadding(dp(20), dp(20), dp(20), dp(24));
        main.setBackgroundColor(Color.WHITE);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(main);
        setContentView(scroll);
        button(main, "‹ 返回阅读", this::finish);
        note(main, "AI 摘要服务", 23, 0xff19232d);
        note(main, "配置服务后，可一次授权自动摘要：当前页和新通知的文字将发送给所选服务。未启用自动摘要时，仍可逐篇预览并确认。校园密码、画像、图片和附件文件不发送。", 14, 0xff56616f);
        enabled = new Switch(this);
        enabled.setText("启用 AI 服务");
        enabled.setChecked(settings.enabled());
        enabled.setMinHeight(dp(56));
        main.addView(enabled);
        automatic = new CheckBox(this);
        automatic.setText("自动摘要：允许发送当前页和新增通知文字");
        automatic.setChecked(settings.automaticEnabled());
        automatic.setMinHeight(dp(48));
        main.addView(automatic);
        automaticPolicies = new CheckBox(this);
        automaticPolicies.setText("自动摘要时，允许发送检索命中的政策片段及其资料信息");
        automaticPolicies.setChecked(settings.automaticPolicies());
        automaticPolicies.setMinHeight(dp(48));
        main.addView(automaticPolicies);
        providerLabel = note(main, "当前接口：" + provider.label, 14, 0xff19232d);
        button(main, "使用 DeepSeek 官方预设", () -> selectProvider(AiProvider.DEEPSEEK));
        button(main, "使用自定义兼容接口", () -> selectProvider(AiProvider.CUSTOM));
        endpoint = field(main, "完整 HTTPS API 地址", "例如 https://api.example.com/v1/chat/completions", false);
        endpoint.setText(settings.endpoint());
        model = field(main, "模型名称", "填写服务方提供的模型 ID", false);
        model.setText(settings.model());
        key = field(main, "API Key", settings.hasKey() ? "已安全保存；留空保留，输入可替换" : "填写自己的 API Key", true);
        final TextView quota = note(main, "每日尝试额度：" + settings.dailyLimit() + " 次", 14, 0xff19232d);
        dailyLimit = new SeekBar(this);
        dailyLimit.setMax(99);
        // The bar runs 0 to 99 and maps to a limit of 1 to 100 by adding one, so a stored limit of
        // 20 sets progress 19.
        dailyLimit.setProgress(settings.dailyLimit() - 1);
        dailyLimit.setContentDescription("每日AI尝试额度，1至100次");
        main.addView(dailyLimit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        dailyLimit.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int value, boolean user) {
                quota.setText("每日尝试额度：" + (value + 1) + " 次");
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        note(main, "DeepSeek 预设使用 deepseek-flash，关闭思考模式，生成附短句引用的简洁摘要；模型名称可以修改。自定义服务须兼容 chat/completions 与 JSON 对象输出。密钥加密保存在本机。", 12, 0xff56616f);
        note(main, "通知文字最多 12000 字符，含政策片段的发送资料最多 22000 字符，输出上限 2000 tokens；每日本机尝试额度可设置为1至100次，默认20次，失败或取消也计入。修改额度不会清零今日次数。API 可能收费，实际费用和数据留存由服务方决定。", 13, 0xff56616f);
        status = note(main, "", 13, 0xff245bc4);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        note(main, "自动任务最多保留60条，单次优先处理当前页10条；每次后台执行至多请求3篇。只读预览不发请求，结果未知时不会自动重发。API 可能收费，请确认校内资料允许发送给该服务。", 12, 0xff56616f);
        button(main, "保存设置", this::save);
        // Both boxes are checked first because save reads its flags from the widgets, not from
        // arguments.
        button(main, "保存并开启自动摘要", () -> { enabled.setChecked(true); automatic.setChecked(true); save(); });
        // The listener is attached after the initial setChecked calls, so loading a stored state
        // does not trigger disable. It acts only when the switch is turned off; turning it on is
        // persisted only by saving.
        enabled.setOnCheckedChangeListener((buttonView, checked) -> {
            if (checked) return;
            try {
                settings.disable();
                AiAutoSummaries.settingsChanged(this, profile);
                status.setText("AI 生成已关闭；已缓存摘要仍可查看。开启时请再保存。");
            } catch (RuntimeException ignored) {
                status.setText("关闭未能保存，请重试。");
            }
        });
        button(main, "关闭并删除 API Key", () -> {
            // Ownership is checked again at click time, not only when the screen was built.
            if (!AiProfile.owns(this, profile)) { finish(); return; }
            try {
                settings.deleteKey();
                AiAutoSummaries.settingsChanged(this, profile);
                // If the switch was on, this fires the listener above, which calls disable and
                // sets a status that the next lines replace.
                enabled.setChecked(false);
                key.setText("");
                key.setHint("填写自己的 API Key");
                status.setText("已关闭 AI 并删除本机 API Key。已缓存摘要可单独清理。");
            } catch (RuntimeException e) { status.setText(e.getMessage()); }
        });
        button(main, "清空当前账号的摘要缓存", () -> new AlertDialog.Builder(this)
                .setTitle("清空摘要缓存？")
                .setMessage("清理摘要和任务状态，保留通知及阅读状态。自动摘要开启时，后续浏览会重新生成，可能再次计费。")
                .setPositiveButton("清空", (dialog, which) -> worker.execute(() -> {
                    try {
                        int removed;
                        // Holding the shared lock keeps invalidation, cancellation and both clears
                        // together as one step against other holders of the lock.
                        synchronized (AiSettings.LOCK) {
                            if (!AiProfile.owns(this, profile)) return;
                            settings.invalidateRequests();
                            AiAutoSummaries.cancelAndClear(this, profile);
                            // try-with-resources closes the store even when a clear throws.
                            try (CampusNoticeStore store = new CampusNoticeStore(this, profile)) {
                                // The count shown is the larger of the two results, not their sum:
                                // 5 summaries and 3 core entries report 5.
                                removed = Math.max(store.clearSummaries(), AiCoreCache.clear(store));
                            }
                        }
                        // The activity may be destroyed or the profile may no longer pass the
                        // check by the time the worker finishes, so both are tested before
                        // touching the view.
                        runOnUiThread(() -> { if (!isDestroyed() && AiProfile.owns(this, profile)) status.setText("已清理 " + removed + " 条摘要。"); });
                    } catch (RuntimeException e) {
                        runOnUiThread(() -> { if (!isDestroyed()) status.setText("摘要缓存未能清理，请重试。"); });
                    }
                }))
                .setNegativeButton("取消", null)
                .show());
        note(main, "关闭或删除本机密钥不会撤回已发送的资料。摘要可能遗漏或误解原文；引用校验只证明引文存在，不保证解释正确，请始终核对通知正文。", 12, 0xff56616f);
    }

    /**
     * Writes happen in order: connection settings, then daily limit, then automation, which is
     * enabled only when both the switch and the checkbox are on. A RuntimeException shows its
     * message, and steps before the failure stay written.
     */
    private void save() {
        if (!AiProfile.owns(this, profile)) { finish(); return; }
        try {
            settings.save(enabled.isChecked(), endpoint.getText().toString(),
                    model.getText().toString(), key.getText().toString(), provider);
            settings.setDailyLimit(dailyLimit.getProgress() + 1);
            settings.configureAutomation(enabled.isChecked() && automatic.isChecked(),
                    automaticPolicies.isChecked());
            AiAutoSummaries.settingsChanged(this, profile);
            // The typed key is cleared from the widget after saving; the hint then reports whether
            // a key is stored.
            key.setText("");
            key.setHint(settings.hasKey() ? "已安全保存；留空保留，输入可替换" : "填写自己的 API Key");
            status.setText(settings.automaticEnabled()
                    ? "已授权自动摘要，返回通知列表后处理当前页及新增内容。今日已尝试 " + settings.usedToday()
                    + " / " + settings.dailyLimit() + " 次。"
                    : "已保存。今日已尝试 " + settings.usedToday() + " / " + settings.dailyLimit() + " 次；未发送测试请求。");
        } catch (RuntimeException e) { status.setText(e.getMessage()); }
    }

    @Override protected void onResume() {
        super.onResume();
        if (profile != null && !AiProfile.owns(this, profile)) finish();
    }

    @Override protected void onDestroy() {
        // shutdownNow interrupts a running clear; the UI callbacks still guard with isDestroyed.
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Clearing the key forces a key to be entered for the new endpoint. Only DEEPSEEK fills its
     * default endpoint and model; CUSTOM keeps whatever text is in those fields.
     */
    private void selectProvider(AiProvider selected) {
        provider = selected;
        providerLabel.setText("当前接口：" + provider.label);
        key.setText("");
        if (provider == AiProvider.DEEPSEEK) {
            endpoint.setText(provider.defaultEndpoint);
            model.setText(provider.defaultModel);
        }
        status.setText("已选择 " + provider.label + "，尚未保存，也未发送请求。更换 API 地址后需重新填写对应密钥；启用状态由上方开关决定。");
    }

    private EditText field(LinearLayout parent, String label, String hint, boolean secret) {
        note(parent, label, 14, 0xff19232d);
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setTextSize(14);
        input.setHint(hint);
        // Disabling state saving keeps typed text, including a key, out of the saved instance
        // state; onCreate reloads values from settings instead.
        input.setSaveEnabled(false);
        input.setInputType((secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_URI) | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Caps input at 513 characters for the key and 2049 for the other fields.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(secret ? 513 : 2049)});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setImportantForAutofill exists only from API 26, hence the version check.
            input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        parent.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
        return input;
    }
    private TextView note(LinearLayout parent, String value, int size, int color) {
        TextView view = ReaderUi.text(this, value, size, color); view.setLineSpacing(dp(3), 1f); view.setPadding(0, dp(10), 0, dp(8));
        parent.addView(view); return view;
    }
    private void button(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setMinHeight(dp(48));
        button.setOnClickListener(v -> action.run()); parent.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    private int dp(int value) { return ReaderUi.dp(this, value); }
}
