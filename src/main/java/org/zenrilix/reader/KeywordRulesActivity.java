/*
 * Provides an Android screen for editing one profile's keyword rules: a blocked-word list and a
 * priority-word list, each with its own on/off switch. The screen builds its views in code, then
 * loads the saved rules through KeywordRules.loadStrict and lays any saved-instance draft over
 * them. Save, preview, undo and reset all go back through KeywordRules. The loaded and saving
 * flags decide, through updateEnabled, what can be edited or tapped. Each write path checks
 * ownsProfile again just before writing, and onResume closes the screen once the active profile
 * differs.
 */
package org.zenrilix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public final class KeywordRulesActivity extends Activity {
    /**
     * Intent extra key naming the profile whose rules are edited. The same key carries the profile
     * on to RulePreviewActivity.
     */
    public static final String EXTRA_PROFILE = "profile";

    private Switch blockedToggle;
    private Switch priorityToggle;
    private EditText blockedInput;
    private EditText priorityInput;
    private TextView saveButton;
    private TextView error;
    private Button retry;
    private Button reset;
    private String profile;
    /**
     * Set to true only after a load succeeds. While false, save and preview do nothing, the fields
     * stay disabled and hasChanges reports false, so contents shown after a failed load cannot be
     * written over the stored rules.
     */
    private boolean loaded;
    /**
     * Set to true from the start of a persist until it fails. While set, leave, undo, preview and
     * editing are blocked.
     */
    private boolean saving;
    /**
     * These hold the values from the last successful load, which hasChanges compares against. The
     * text copies are the word lists joined by newlines, so ["任职", "干部任免"] becomes "任职\n干部任免".
     */
    private boolean originalBlocked;
    private boolean originalPriority;
    private String originalBlockedText = "";
    private String originalPriorityText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = getIntent().getStringExtra(EXTRA_PROFILE);
        // A missing, blank or inactive profile ends the screen before any view is built.
        if (!ownsProfile()) { finish(); return; }
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.reader_activity_settings_list);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);

        TextView title = findViewById(R.id.reader_text_action_bar_title);
        title.setText("关键词规则");
        title.setTextColor(0xFF19232D);
        TextView back = findViewById(R.id.reader_text_action_bar_left);
        back.setVisibility(View.VISIBLE);
        back.setText("返回");
        back.setTextColor(0xFF245BC4);
        back.setMinWidth(dp(48));
        back.setOnClickListener(v -> leave());
        saveButton = findViewById(R.id.reader_text_action_bar_done);
        saveButton.setText("保存");
        saveButton.setTextColor(0xFF245BC4);
        saveButton.setMinWidth(dp(48));
        saveButton.setOnClickListener(v -> save());

        LinearLayout content = findViewById(R.id.reader_ll_container);
        content.setPadding(dp(20), dp(8), dp(20), dp(24));
        note(content, "分别设置不想看到的内容和需要优先关注的内容，规则仅用于当前账号。", 14);
        error = ReaderUi.text(this, "", 13, 0xFFB3261E);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        error.setVisibility(View.GONE);
        content.addView(error);
        // Retry and reset appear only when load fails. Retry passes null, so no saved-instance
        // draft is applied again.
        retry = action("重新读取规则", () -> load(null));
        retry.setVisibility(View.GONE);
        content.addView(retry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        reset = action("重置无法读取的规则", () -> new AlertDialog.Builder(this)
            .setTitle("重置关键词规则？")
            .setMessage("当前账号的屏蔽词、优先提醒词和上一版规则将移除。通知缓存、已读、稍后读和标签保留。也可先尝试下方的撤销上一次保存。")
            .setNegativeButton("取消", null)
            .setPositiveButton("重置规则", (dialog, which) -> {
                // The dialog can be confirmed after the account has switched, so ownership is
                // checked at click time rather than when the dialog opened.
                if (!ownsProfile()) { finish(); return; }
                // A successful reset reloads the now-reset rules and reports RESULT_OK so the
                // caller can refresh.
                if (KeywordRules.reset(this, profile)) { load(null); setResult(RESULT_OK); }
                else Toast.makeText(this, "重置失败，请重试", Toast.LENGTH_LONG).show();
            })
            .show());
        reset.setVisibility(View.GONE);
        content.addView(reset, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        blockedToggle = toggle(content, "启用屏蔽词");
        note(content, "命中任一屏蔽词的通知，将从列表和新通知提醒中隐藏。", 13);
        blockedInput = editor(content, "屏蔽词", "例如：任职\n干部任免");
        note(content, "每行一词，也可用中英文逗号分隔。最多 50 个词，每词最多 100 字。", 12);
        divider(content);
        priorityToggle = toggle(content, "启用关键词优先提醒");
        note(content, "新抓取的通知命中任一关键词时，优先提醒。已有通知不会因为修改规则而重新提醒。", 13);
        priorityInput = editor(content, "优先提醒关键词", "例如：志愿活动\n志愿者招募");
        note(content, "每行一词，也可用中英文逗号分隔。最多 50 个词，每词最多 100 字。", 12);
        divider(content);
        TextView helpTitle = ReaderUi.text(this, "规则如何生效", 15, 0xFF19232D);
        helpTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        helpTitle.setPadding(0, dp(8), 0, dp(8));
        content.addView(helpTitle);
        note(content, "• 按字词匹配标题和仍缓存的正文；正文已清理时，只能匹配标题。图片内文字不参与匹配。\n"
            + "• 同时命中两类词时，屏蔽规则优先。\n"
            + "• 屏蔽不删除缓存，也不改变已读、稍后读或标签。关闭屏蔽后可重新看到内容。\n"
            + "• 后台按刷新设置检查新通知，不是实时推送。提醒声音及弹出方式由系统通知渠道控制。", 13);
        content.addView(action("通知权限与渠道", () -> {
            if (!SettingsSupport.openNotifications(this)) {
                Toast.makeText(this, "暂时无法打开系统通知设置", Toast.LENGTH_SHORT).show();
            }
        }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        divider(content);
        content.addView(action("预览当前草稿的效果", () -> preview(false)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        content.addView(action("查看已被屏蔽的内容", () -> preview(true)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        content.addView(action("撤销上一次保存", this::undo), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        note(content, "预览只检查本机已有内容，不保存规则、不改变阅读状态。撤销恢复上一版已保存规则，不重新提醒历史通知。", 12);
        // Flipping either switch runs updateEnabled again, which enables or dims the matching
        // input.
        blockedToggle.setOnCheckedChangeListener((button, checked) -> updateEnabled());
        priorityToggle.setOnCheckedChangeListener((button, checked) -> updateEnabled());
        load(savedInstanceState);
    }

    /**
     * The intent's profile must be non-blank and equal to the active profile. The active profile
     * comes from CampusSyncEngine, falling back to the stored last profile in "reader-local" with
     * default "local". For example, with no engine profile and no stored key, only "local" passes.
     */
    private boolean ownsProfile() {
        if (profile == null || profile.trim().isEmpty()) return false;
        String active = CampusSyncEngine.currentProfile();
        if (active == null || active.isEmpty()) {
            active = getSharedPreferences("reader-local", MODE_PRIVATE)
                .getString(ReaderPreferences.lastProfileKey(), "local");
        }
        return profile.equals(active);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped when the activity is already finishing, so no account warning appears for a
        // screen that is already closing.
        if (!isFinishing() && !ownsProfile()) {
            Toast.makeText(this, "账号已变化，请从当前账号重新打开关键词规则", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void load(Bundle savedInstanceState) {
        if (!ownsProfile()) { finish(); return; }
        // Clearing loaded first keeps every control disabled while a retry runs or if this load
        // fails.
        loaded = false;
        updateEnabled();
        try {
            // Any RuntimeException from the strict load goes to the catch below and leaves loaded
            // false.
            KeywordRules rules = KeywordRules.loadStrict(this, profile);
            originalBlocked = rules.blockedEnabled;
            originalPriority = rules.priorityEnabled;
            originalBlockedText = TextUtils.join("\n", rules.blockedWords);
            originalPriorityText = TextUtils.join("\n", rules.priorityWords);
            blockedToggle.setChecked(originalBlocked);
            priorityToggle.setChecked(originalPriority);
            blockedInput.setText(originalBlockedText);
            priorityInput.setText(originalPriorityText);
            // The draft is restored only if it was saved for this same profile. The original
            // fields still hold the stored values, so hasChanges treats the restored edits as
            // unsaved.
            if (savedInstanceState != null && profile.equals(savedInstanceState.getString("rules_profile"))) {
                blockedToggle.setChecked(savedInstanceState.getBoolean("blocked_enabled", originalBlocked));
                priorityToggle.setChecked(savedInstanceState.getBoolean("priority_enabled", originalPriority));
                blockedInput.setText(savedInstanceState.getString("blocked_text", originalBlockedText));
                priorityInput.setText(savedInstanceState.getString("priority_text", originalPriorityText));
            }
            loaded = true;
            error.setVisibility(View.GONE);
            retry.setVisibility(View.GONE);
            reset.setVisibility(View.GONE);
        } catch (RuntimeException exception) {
            error.setText("未能读取已保存的规则。请重试，当前内容不会覆盖已有规则。");
            error.setVisibility(View.VISIBLE);
            retry.setVisibility(View.VISIBLE);
            reset.setVisibility(View.VISIBLE);
        }
        // Called a second time so the controls reflect the new loaded value and the switch states
        // set above.
        updateEnabled();
    }

    private void updateEnabled() {
        // Editing requires a finished load and no save in progress.
        boolean editable = loaded && !saving;
        if (saveButton != null) {
            saveButton.setEnabled(editable);
            saveButton.setAlpha(editable ? 1f : 0.4f);
            saveButton.setText(saving ? "保存中" : "保存");
        }
        if (blockedToggle != null) blockedToggle.setEnabled(editable);
        if (priorityToggle != null) priorityToggle.setEnabled(editable);
        if (blockedInput != null) {
            // An input is editable only while its switch is on. The dimming follows the switch
            // alone, not loaded or saving.
            blockedInput.setEnabled(editable && blockedToggle.isChecked());
            blockedInput.setAlpha(blockedToggle.isChecked() ? 1f : 0.6f);
        }
        if (priorityInput != null) {
            priorityInput.setEnabled(editable && priorityToggle.isChecked());
            priorityInput.setAlpha(priorityToggle.isChecked() ? 1f : 0.6f);
        }
    }

    /**
     * Builds rules from the current inputs without saving them. An IllegalArgumentException from
     * parseWords or from an enabled-but-empty list goes up to preview, which shows its message.
     */
    private KeywordRules draft() {
        List<String> blocked = KeywordRules.parseWords(blockedInput.getText().toString());
        List<String> priority = KeywordRules.parseWords(priorityInput.getText().toString());
        if (blockedToggle.isChecked() && blocked.isEmpty()) {
            throw new IllegalArgumentException("请填写屏蔽词，或关闭屏蔽开关");
        }
        if (priorityToggle.isChecked() && priority.isEmpty()) {
            throw new IllegalArgumentException("请填写优先提醒词，或关闭优先提醒开关");
        }
        return new KeywordRules(blockedToggle.isChecked(), blocked, priorityToggle.isChecked(), priority);
    }

    /**
     * With blockedOnly set, the stored rules are reloaded from disk. Otherwise the unsaved draft
     * is used. Either set is handed over as its fingerprint string.
     */
    private void preview(boolean blockedOnly) {
        if (!loaded || saving || !ownsProfile()) return;
        try {
            KeywordRules rules = blockedOnly
                ? KeywordRules.loadStrict(this, profile)
                : draft();
            startActivity(new Intent(this, RulePreviewActivity.class)
                .putExtra(EXTRA_PROFILE, profile)
                .putExtra("rules", rules.fingerprint())
                .putExtra("blockedOnly", blockedOnly));
        } catch (RuntimeException exception) {
            // Only IllegalArgumentException messages are shown as written, since draft throws them
            // as user-facing text. Any other failure gets a generic message.
            Toast.makeText(this, exception instanceof IllegalArgumentException
                ? exception.getMessage() : "规则暂时无法读取，请重试", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The previous version is read first so the dialog can summarise it, and null means none
     * exists. Undo does not check loaded, so it is still offered after a failed load.
     */
    private void undo() {
        if (saving || !ownsProfile()) return;
        try {
            KeywordRules previous = KeywordRules.previous(this, profile);
            if (previous == null) {
                Toast.makeText(this, "还没有可以恢复的上一版规则", Toast.LENGTH_SHORT).show();
                return;
            }
            // If blocking is on with ["a", "b"] and priority is off, the summary reads "屏蔽：a、b"
            // and "优先提醒：已暂停".
            String summary = "将恢复为：\n屏蔽："
                + (previous.blockedEnabled ? TextUtils.join("、", previous.blockedWords) : "已暂停")
                + "\n优先提醒："
                + (previous.priorityEnabled ? TextUtils.join("、", previous.priorityWords) : "已暂停")
                + "\n\n当前草稿将被替换，阅读状态和标签保留。";
            new AlertDialog.Builder(this)
                .setTitle("撤销上一次保存？")
                .setMessage(summary)
                .setNegativeButton("取消", null)
                .setPositiveButton("恢复上一版", (dialog, which) -> {
                    if (!ownsProfile()) { finish(); return; }
                    // On success, load(null) replaces the current draft with the restored rules
                    // and ignores any saved-instance draft.
                    if (KeywordRules.undo(this, profile)) {
                        load(null);
                        setResult(RESULT_OK);
                        Toast.makeText(this, "已恢复上一版规则", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "恢复失败，请重试", Toast.LENGTH_LONG).show();
                    }
                })
                .show();
        } catch (RuntimeException exception) {
            Toast.makeText(this, "上一版规则无法读取；没有更改现有内容", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each list is validated on its own so the error lands on the right field. Only then is saving
     * set and the rules persisted, and a successful save closes the screen.
     */
    private void save() {
        if (!loaded || saving) return;
        if (!ownsProfile()) {
            Toast.makeText(this, "账号已变化，规则未保存", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Errors from an earlier attempt are cleared so only the current problem is marked.
        blockedInput.setError(null);
        priorityInput.setError(null);
        List<String> blocked;
        try { blocked = KeywordRules.parseWords(blockedInput.getText().toString()); }
        catch (IllegalArgumentException validation) {
            invalidInput(blockedInput, "屏蔽词最多 50 个，每词最多 100 字");
            return;
        }
        List<String> priority;
        try { priority = KeywordRules.parseWords(priorityInput.getText().toString()); }
        catch (IllegalArgumentException validation) {
            invalidInput(priorityInput, "优先提醒词最多 50 个，每词最多 100 字");
            return;
        }
        // An enabled rule with an empty list is rejected. A disabled rule may have an empty list
        // and is saved as off.
        if (blockedToggle.isChecked() && blocked.isEmpty()) {
            invalidInput(blockedInput, "请输入至少一个屏蔽词，或关闭此规则");
            return;
        }
        if (priorityToggle.isChecked() && priority.isEmpty()) {
            invalidInput(priorityInput, "请输入至少一个优先提醒词，或关闭此规则");
            return;
        }
        // Setting saving before the write makes repeated taps and back presses do nothing, and the
        // button shows 保存中 meanwhile.
        saving = true;
        updateEnabled();
        try {
            KeywordRules rules = new KeywordRules(
                blockedToggle.isChecked(), blocked, priorityToggle.isChecked(), priority);
            // Ownership is checked once more right before persisting, in case the account changed
            // during validation.
            if (!ownsProfile()) {
                Toast.makeText(this, "账号已变化，规则未保存", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // A false return is turned into an exception so that both kinds of failure share the
            // recovery path below.
            if (!rules.save(this, profile)) throw new IllegalStateException("Rule persistence failed");
            setResult(RESULT_OK);
            Toast.makeText(this, "关键词规则已保存", Toast.LENGTH_SHORT).show();
            finish();
        } catch (RuntimeException exception) {
            // After a failure, controls are enabled again and the typed words stay in place for
            // another try.
            saving = false;
            updateEnabled();
            error.setText("保存失败，输入的词仍保留在此页面。请重试。");
            error.setVisibility(View.VISIBLE);
            Toast.makeText(this, "规则未保存，请重试", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Because save runs only when loaded and not saving, a disabled field here means its switch is
     * off. For example, over-limit text can sit in a switched-off list. Turning the switch on
     * makes the field editable so the error can be seen and focused.
     */
    private void invalidInput(EditText invalid, String message) {
        if (!invalid.isEnabled()) {
            (invalid == blockedInput ? blockedToggle : priorityToggle).setChecked(true);
        }
        invalid.setError(message);
        invalid.requestFocus();
    }

    /**
     * The texts are compared exactly as typed, so reordering or adding whitespace counts as a
     * change even when parsing would give the same words. Before a load, this always returns
     * false.
     */
    private boolean hasChanges() {
        return loaded && (blockedToggle.isChecked() != originalBlocked
            || priorityToggle.isChecked() != originalPriority
            || !originalBlockedText.contentEquals(blockedInput.getText())
            || !originalPriorityText.contentEquals(priorityInput.getText()));
    }

    /**
     * Ignored while a save is in progress. Otherwise unsaved edits need confirmation before
     * closing.
     */
    private void leave() {
        if (saving) return;
        if (!hasChanges()) { finish(); return; }
        new AlertDialog.Builder(this)
            .setTitle("放弃尚未保存的更改？")
            .setMessage("当前账号已保存的规则不会改变。")
            .setPositiveButton("放弃更改", (dialog, which) -> finish())
            .setNegativeButton("继续编辑", null)
            .show();
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    /**
     * The draft is stored only after a successful load, so blank fields from a failed load are
     * never restored. It is tagged with the profile, which load checks before reapplying it.
     */
    @Override
    protected void onSaveInstanceState(Bundle out) {
        if (loaded) {
            out.putString("rules_profile", profile);
            out.putBoolean("blocked_enabled", blockedToggle.isChecked());
            out.putBoolean("priority_enabled", priorityToggle.isChecked());
            out.putString("blocked_text", blockedInput.getText().toString());
            out.putString("priority_text", priorityInput.getText().toString());
        }
        super.onSaveInstanceState(out);
    }

    /**
     * Appends a bold, full-width labelled switch to the parent and returns it.
     */
    private Switch toggle(LinearLayout parent, String label) {
        Switch item = new Switch(this);
        item.setText(label);
        item.setTextColor(0xFF19232D);
        item.setTextSize(16);
        item.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        item.setPadding(0, dp(8), 0, 0);
        item.setSwitchPadding(dp(12));
        item.setMinHeight(dp(56));
        parent.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return item;
    }

    /**
     * The generated id gives the EditText an id, which Android needs before it saves and restores
     * a view's own state.
     */
    private EditText editor(LinearLayout parent, String description, String hint) {
        EditText input = new EditText(this);
        input.setId(View.generateViewId());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine(false);
        input.setMinLines(3);
        input.setMaxLines(5);
        input.setGravity(Gravity.START | Gravity.TOP);
        input.setTextSize(15);
        input.setTextColor(0xFF19232D);
        input.setHintTextColor(0xFF56616F);
        input.setHint(hint);
        input.setContentDescription(description);
        input.setPadding(dp(12), dp(10), dp(12), dp(10));
        android.graphics.drawable.GradientDrawable background =
            ReaderUi.background(0xFFFAFBFC, 6, this);
        background.setStroke(dp(1), 0xFFDCE2E8);
        input.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(8), 0, dp(4));
        parent.addView(input, params);
        return input;
    }

    private void note(LinearLayout parent, String text, int size) {
        TextView view = ReaderUi.text(this, text, size, 0xFF56616F);
        view.setLineSpacing(dp(3), 1f);
        view.setPadding(0, dp(4), 0, dp(8));
        parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void divider(LinearLayout parent) {
        View line = new View(this);
        line.setBackgroundColor(0xFFDCE2E8);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        params.setMargins(0, dp(16), 0, dp(8));
        parent.addView(line, params);
    }

    /**
     * Uses the theme's selectableItemBackground when it resolves to a resource. A resourceId of 0
     * keeps the default Button background.
     */
    private Button action(String text, Runnable callback) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(0xFF245BC4);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setPadding(0, 0, 0, 0);
        button.setMinHeight(dp(48));
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        if (value.resourceId != 0) button.setBackgroundResource(value.resourceId);
        button.setOnClickListener(view -> callback.run());
        return button;
    }

    /**
     * Converts a dp value to pixels through ReaderUi for this context.
     */
    private int dp(int value) {
        return ReaderUi.dp(this, value);
    }
}
