/*
 * Lets the user choose a school from a locally stored directory, or enter or import a single site
 * profile, and save it as the campus configuration. The four form fields are the single source for
 * saving: directory rows, the current-school row, pasted JSON and picked files all go through
 * `fillForm`, and `saveConfiguration` builds a profile from whatever the fields hold. A changed
 * profile is saved only after `beginChange`, a full WebView and cookie wipe, and a 15-second
 * deadline that aborts the change if the wipe never reports back. File reads and directory
 * downloads run on one background thread and post their results to the main thread. The `saving`
 * and `importing` flags gate every action, so only one save or import runs at a time.
 */
package org.zenrilix.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenrilix.config.CampusConfigImport;
import org.zenrilix.config.CampusSite;
import org.zenrilix.config.SchoolDirectory;

public final class CampusConfigActivity extends Activity {
    /**
     * Built on `RESULT_FIRST_USER`, so it cannot collide with `RESULT_OK` or `RESULT_CANCELED`.
     * The activity returns it when `save` reports that a restart is needed, or when
     * `requiresRestart` is already true.
     */
    public static final int RESULT_RESTART_REQUIRED = RESULT_FIRST_USER;

    private static final int BACKGROUND = 0xFFF4F6F8;
    private static final int INK = 0xFF19232D;
    private static final int MUTED = 0xFF56616F;
    private static final int BLUE = 0xFF245BC4;
    /**
     * Request codes that tell `onActivityResult` which picker flow returned: a single-site profile
     * or a whole school directory.
     */
    private static final int IMPORT_FILE = 3401;
    private static final int IMPORT_DIRECTORY = 3402;

    /**
     * Background work posts its UI updates to this main-thread handler. The save deadline is
     * posted here as well.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs file reads and downloads one after another. `onDestroy` calls
     * `shutdownNow`, which interrupts a running download; the download's read wrapper checks for
     * that interrupt.
     */
    private final ExecutorService imports = Executors.newSingleThreadExecutor();
    private EditText domain;
    private EditText vpn;
    private EditText list;
    private EditText schoolSearch;
    private TextView selectedSchool;
    private EditText portalLogin;
    private CheckBox consent;
    private Button save;
    private Button back;
    private Button pasteImport;
    private Button fileImport;
    private Button directoryFile;
    private Button directoryUrl;
    private Button advancedButton;
    private LinearLayout advanced;
    private LinearLayout schoolRows;
    private TextView status;
    /**
     * Both flags are only read and written on the main thread. While either is true, saves,
     * imports, picks and school selections are ignored.
     */
    private boolean saving;
    private boolean importing;
    private SchoolDirectory directory;
    /**
     * Volatile because the executor thread writes it while `onDestroy` reads it on the main thread
     * to disconnect an in-flight download.
     */
    private volatile HttpURLConnection directoryConnection;
    /**
     * `selectedName` and `selectedScope` together decide the label `rememberSelection` stores. An
     * empty name marks a hand-entered or imported profile.
     */
    private String selectedName = "";
    private String selectedScope = "";

    /**
     * Posted for 15 seconds once a save starts. If the web-session wipe never calls back, this
     * runs `showSaveFailure`, which aborts the change and re-enables the form.
     */
    private final Runnable clearDeadline = this::showSaveFailure;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Blocks screenshots and hides the screen content in the recent-apps view, because the
        // form holds campus addresses.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(Color.WHITE);
        // The light navigation bar flag only exists from API 26, so older devices keep a dark bar
        // to keep its light icons visible.
        getWindow().setNavigationBarColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Color.WHITE : INK);
        getWindow().getDecorView().setSystemUiVisibility(
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0)
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        LinearLayout root = column();
        root.setBackgroundColor(BACKGROUND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Excludes the whole view tree from autofill on API 26 and later. Each field also opts
            // out on its own in `field`.
            root.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(Color.WHITE);
        header.setPadding(dp(8), dp(4), dp(16), dp(4));
        back = button("‹", false);
        back.setTextSize(30);
        back.setContentDescription("返回阅读");
        back.setBackgroundColor(Color.TRANSPARENT);
        // Goes through `onBackPressed` so the on-screen arrow obeys the same saving and restart
        // guard as the system back key.
        back.setOnClickListener(v -> onBackPressed());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = text("校园配置", 20, INK);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(header);

        ScrollView scroll = new ScrollView(this);
        // Zero height with weight 1 makes the scroll area take all the space left below the
        // header.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout content = column();
        content.setPadding(dp(20), dp(24), dp(20), dp(24));
        scroll.addView(content);

        TextView heading = text("选择你的学校", 24, INK);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        content.addView(heading);
        add(content, text("选好学校后，依次完成校园连接和信息门户登录。已有校园配置可直接继续使用。", 14, MUTED), 10);

        // May be null when no directory has been imported yet. `renderSchools` shows a hint in
        // that case.
        directory = new SchoolDirectoryStore(this).load();
        selectedSchool = text("尚未选择学校", 16, INK);
        add(content, selectedSchool, 20);
        schoolSearch = new EditText(this);
        schoolSearch.setSingleLine(true);
        schoolSearch.setHint("搜索学校名称或域名");
        schoolSearch.setTextSize(16);
        schoolSearch.setMinHeight(dp(52));
        // With saving disabled, the query is not restored after the activity is recreated, so the
        // list always starts unfiltered.
        schoolSearch.setSaveEnabled(false);
        schoolSearch.setFilters(new android.text.InputFilter[] {
                new android.text.InputFilter.LengthFilter(100)});
        add(content, schoolSearch, 12);
        schoolRows = column();
        add(content, schoolRows, 8);

        LinearLayout directoryActions = new LinearLayout(this);
        directoryFile = button("导入学校目录", false);
        directoryUrl = button("下载学校目录", false);
        LinearLayout.LayoutParams fileParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        fileParams.rightMargin = dp(6);
        directoryActions.addView(directoryFile, fileParams);
        LinearLayout.LayoutParams urlParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        urlParams.leftMargin = dp(6);
        directoryActions.addView(directoryUrl, urlParams);
        add(content, directoryActions, 12);
        add(content, text("导入学校列表文件后，直接搜索并选择学校，无需打开文件编辑。目录可离线使用；实际连接和通知结构仍需验证。", 13, MUTED), 8);
        directoryFile.setOnClickListener(v -> chooseFile(IMPORT_DIRECTORY));
        directoryUrl.setOnClickListener(v -> downloadDirectory());
        // Every edit to the query rebuilds the school rows from scratch.
        schoolSearch.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { renderSchools(); }
            @Override public void afterTextChanged(android.text.Editable s) {}
        });

        advancedButton = button("高级配置与单校导入", false);
        add(content, advancedButton, 20);
        advanced = column();
        advanced.setVisibility(View.GONE);
        add(content, advanced, 8);
        advancedButton.setOnClickListener(v -> {
            // Toggles the advanced panel and swaps the button label to match.
            boolean open = advanced.getVisibility() != View.VISIBLE;
            advanced.setVisibility(open ? View.VISIBLE : View.GONE);
            advancedButton.setText(open ? "收起高级配置" : "高级配置与单校导入");
        });

        LinearLayout importActions = new LinearLayout(this);
        importActions.setGravity(Gravity.CENTER_VERTICAL);
        pasteImport = button("粘贴配置", false);
        fileImport = button("从文件导入", false);
        LinearLayout.LayoutParams pasteParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        pasteParams.rightMargin = dp(6);
        LinearLayout.LayoutParams fileImportParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        fileImportParams.leftMargin = dp(6);
        importActions.addView(pasteImport, pasteParams);
        importActions.addView(fileImport, fileImportParams);
        add(advanced, importActions, 8);
        add(advanced, text("单校配置支持 version 1 JSON（UTF-8，最多 16 KiB）。预览后填入表单，点击保存才会更改校园访问。", 13, MUTED), 8);
        pasteImport.setOnClickListener(v -> pasteConfiguration());
        fileImport.setOnClickListener(v -> chooseConfigurationFile());

        LinearLayout fields = column();
        fields.setPadding(dp(16), dp(16), dp(16), dp(16));
        fields.setBackground(shape(Color.WHITE, 0xFFDCE2E8, 8));
        add(advanced, fields, 16);
        domain = field(fields, "校园认证域", "例如 campus.example.edu", false);
        vpn = field(fields, "VPN HTTPS 入口", "例如 https://vpn.campus.example.edu", true);
        list = field(fields, "门户通知列表地址", "例如 https://portal.campus.example.edu/notices", true);
        portalLogin = field(fields, "门户登录地址（可选）", "例如 https://sso.campus.example.edu/login", true);

        add(fields, text("认证域不含 https:// 或路径。VPN 必须使用学校确认的 HTTPS 地址。通知列表应属于认证域或其子域；门户登录须使用域内 HTTPS，或与通知列表同主机的 HTTP。地址须使用标准端口，HTTP 未加密。请勿填写密码、验证码或带登录票据的地址。", 12, MUTED), 12);

        // A configured profile pre-fills the form. Its display name comes from the
        // `school-selection` preferences under `name:` plus the scope id, falling back to a
        // generic label.
        CampusSite.Profile existing = CampusSite.current();
        if (existing.configured) {
            fillForm(existing);
            selectedName = getSharedPreferences("school-selection", MODE_PRIVATE).
                    getString("name:" + existing.scopeId, "当前学校");
            selectedScope = existing.scopeId;
            selectedSchool.setText(selectedName + " · 当前使用");
        }
        add(content, text("连接服务说明", 16, INK), 22);
        add(content, text("校园连接使用深信服 Garsadex 第三方 SDK，可能收集设备、网络状态及学校安全策略要求的信息，用于认证和建立通道，部分信息可能发送给服务方。Android 可能请求 VPN 或设备权限。校园配置保存在本机；门户登录可按你的选择加密保存密码，网页与连接组件可能保留会话。", 13, MUTED), 10);
        consent = new CheckBox(this);
        consent.setText("我已了解并同意启用第三方校园连接 SDK");
        consent.setTextColor(INK);
        consent.setTextSize(14);
        consent.setSaveEnabled(false);
        add(content, consent, 12);
        // Starts from the stored consent, so a returning user need not tick the box again.
        consent.setChecked(CampusConfiguration.hasConsent());
        if (CampusSite.isConfigured()) {
            add(content, text("保持原配置会直接返回阅读。更换学校或访问地址需重新认证；缓存保留。连接服务已启动时，修改保存后需重新打开应用。", 13, MUTED), 12);
        }
        status = text("", 14, 0xFFB3261E);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(content, status, 12);
        save = button(existing.configured ? "确认并继续" : "保存并继续校园认证", true);
        add(content, save, 16);
        save.setOnClickListener(v -> saveConfiguration());
        setContentView(root);
        // Called explicitly because the search watcher only fires on edits, not for the initial
        // empty query.
        renderSchools();
        // A restart left pending by an earlier save locks the form as soon as the screen opens.
        if (CampusConfiguration.requiresRestart()) showRestartRequired();
    }

    private void saveConfiguration() {
        // The checks run in order: busy, pending restart (exit), consent, field validation, then
        // "unchanged". Only a real change reaches the wipe-and-save sequence.
        if (saving || importing) return;
        if (CampusConfiguration.requiresRestart()) {
            finishWithResult(RESULT_RESTART_REQUIRED);
            return;
        }
        if (!consent.isChecked()) {
            status.setText("请先阅读并勾选连接服务说明；同意前不会启动连接 SDK。");
            return;
        }
        final CampusSite.Profile next;
        try {
            next = CampusSite.create(domain.getText().toString(), vpn.getText().toString(),
                    list.getText().toString(), portalLogin.getText().toString());
        } catch (IllegalArgumentException invalid) {
            status.setText("配置格式不正确。请检查认证域、地址协议、所属域和端口，并移除账号、密码或登录票据。");
            return;
        }
        // An unchanged profile skips the wipe entirely. It only refreshes the stored school label
        // and returns `RESULT_CANCELED`.
        if (CampusConfiguration.isUnchanged(next)) {
            rememberSelection(next);
            finishWithResult(RESULT_CANCELED);
            return;
        }

        // Set before anything asynchronous starts, so repeated taps are ignored. The wipe callback
        // and the deadline both test this flag to decide which of them acts.
        saving = true;
        setFormEnabled(false);
        status.setText("正在退出已有连接并清除网页登录状态…");
        try {
            // Any `RuntimeException` thrown by `beginChange` or while starting the wipe lands in
            // `showSaveFailure`, which calls `abortChange`.
            CampusConfiguration.beginChange(this);
            main.postDelayed(clearDeadline, 15_000);
            clearWebSession(() -> {
                // If the deadline has already fired, `saving` is false and this late callback does
                // nothing. That prevents a save after the user was told it failed.
                if (!saving) return;
                main.removeCallbacks(clearDeadline);
                try {
                    // The boolean result picks between `RESULT_RESTART_REQUIRED` and `RESULT_OK`.
                    // Failures thrown here are reported through the same failure path.
                    boolean restartRequired = CampusConfiguration.save(this, next, true);
                    rememberSelection(next);
                    saving = false;
                    finishWithResult(restartRequired
                            ? RESULT_RESTART_REQUIRED : RESULT_OK);
                } catch (RuntimeException failed) {
                    showSaveFailure();
                }
            });
        } catch (RuntimeException failed) {
            showSaveFailure();
        }
    }

    /**
     * Wipes WebView storage, saved credentials, form data, cache, history, SSL choices, cookies
     * and client-certificate choices, then runs `done` once.
     */
    private void clearWebSession(Runnable done) {
        WebStorage.getInstance().deleteAllData();
        WebViewDatabase database = WebViewDatabase.getInstance(this);
        database.clearHttpAuthUsernamePassword();
        database.clearUsernamePassword();
        database.clearFormData();
        // Cache, history and SSL preferences can only be cleared through a WebView instance, so a
        // throwaway one is created and destroyed right away.
        WebView cleaner = new WebView(this);
        cleaner.clearCache(true);
        cleaner.clearHistory();
        cleaner.clearFormData();
        cleaner.clearSslPreferences();
        cleaner.destroy();

        // Run the callback only after both asynchronous clears have completed.
        int[] remaining = {2};
        Runnable countDown = () -> {
            if (--remaining[0] == 0) done.run();
        };
        CookieManager cookies = CookieManager.getInstance();
        cookies.removeAllCookies(value -> {
            // Flushes the cookie removal to persistent storage before counting this step as
            // finished.
            cookies.flush();
            countDown.run();
        });
        WebView.clearClientCertPreferences(countDown);
    }

    /**
     * Safe to call more than once: only the first call while `saving` is true acts. It can come
     * from the deadline, from `save` throwing, or from `beginChange` throwing.
     */
    private void showSaveFailure() {
        if (!saving) return;
        saving = false;
        main.removeCallbacks(clearDeadline);
        CampusConfiguration.abortChange();
        setFormEnabled(true);
        status.setText("未能完成配置保存，请重试。现有缓存继续保留。");
        // An aborted change may still leave a restart pending, so the form is re-locked in that
        // case.
        if (CampusConfiguration.requiresRestart()) showRestartRequired();
    }

    /**
     * Locks the form but keeps save and back usable. Both then lead to `finishWithResult` with
     * `RESULT_RESTART_REQUIRED`, because `saveConfiguration` and `onBackPressed` check
     * `requiresRestart` first.
     */
    private void showRestartRequired() {
        setFormEnabled(false);
        save.setEnabled(true);
        back.setEnabled(true);
        status.setText("请关闭应用后从桌面重新打开，再查看或继续校园配置。");
        save.setText("关闭应用");
    }
    private void setFormEnabled(boolean enabled) {
        domain.setEnabled(enabled);
        vpn.setEnabled(enabled);
        list.setEnabled(enabled);
        portalLogin.setEnabled(enabled);
        consent.setEnabled(enabled);
        save.setEnabled(enabled);
        // Back stays enabled during a file read or download, so the user can leave while the
        // background work runs.
        back.setEnabled(enabled || importing);
        pasteImport.setEnabled(enabled);
        fileImport.setEnabled(enabled);
        directoryFile.setEnabled(enabled);
        directoryUrl.setEnabled(enabled);
        schoolSearch.setEnabled(enabled);
        advancedButton.setEnabled(enabled);
        // Disables the school rows already shown. Rows created later take their state from the
        // flags in `renderSchools`.
        for (int i = 0; i < schoolRows.getChildCount(); i++) {
            schoolRows.getChildAt(i).setEnabled(enabled);
        }
    }

    private void pasteConfiguration() {
        // Pasting is refused while busy or while a restart is pending. The same guard appears on
        // every entry point.
        if (saving || importing || CampusConfiguration.requiresRestart()) return;
        LinearLayout panel = column();
        panel.setPadding(dp(20), dp(8), dp(20), 0);
        panel.addView(text("粘贴站点 JSON 后点击预览。预览只校验内容，不会保存或连接校园服务。",
                13, MUTED));
        EditText input = new EditText(this);
        input.setHint("{\"format\":\"campus-reader-site\",\"version\":1,…}");
        input.setMinLines(5);
        input.setMaxLines(10);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setTextSize(13);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSaveEnabled(false);
        // Limits the pasted text to 16385 characters. Content checks, including size and format,
        // are left to `CampusConfigImport.parse`.
        input.setFilters(new android.text.InputFilter[] {
                new android.text.InputFilter.LengthFilter(16385)});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) input.setImportantForAutofill(
                View.IMPORTANT_FOR_AUTOFILL_NO);
        add(panel, input, 8);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("粘贴校园配置")
                .setView(panel)
                .setPositiveButton("预览差异", null)
                .setNegativeButton("取消", null)
                .create();
        dialog.setOnShowListener(shown -> {
            // A dialog has its own window, which the activity's secure flag does not cover, so the
            // flag is set again here.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                try {
                    CampusSite.Profile imported = CampusConfigImport.parse(
                            input.getText().toString());
                    dialog.dismiss();
                    previewImport(imported);
                } catch (IllegalArgumentException invalid) {
                    // Shows the parser's message next to the input. The dialog and the pasted text
                    // stay in place for correction.
                    input.setError(invalid.getMessage());
                }
            });
        });
        dialog.show();
    }

    private void chooseConfigurationFile() { chooseFile(IMPORT_FILE); }

    private void chooseFile(int request) {
        if (saving || importing || CampusConfiguration.requiresRestart()) return;
        // Opens the system document picker for any type, but suggests JSON, plain text and binary
        // files. Both import flows share this picker.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                        "application/json", "text/plain", "application/octet-stream"});
        try {
            startActivityForResult(pick, request);
        } catch (RuntimeException unavailable) {
            status.setText("无法打开文件选择器，请改用粘贴配置。");
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, cancelled picks, empty results, and any result arriving
        // while busy or pending restart.
        if ((request != IMPORT_FILE && request != IMPORT_DIRECTORY)
                || result != RESULT_OK || data == null || data.getData() == null
                || saving || importing || CampusConfiguration.requiresRestart()) return;
        Uri uri = data.getData();
        // Only `content:` URIs from the picker are read; any other scheme is rejected before a
        // stream is opened.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            status.setText("请选择系统文件选择器提供的配置文件。");
            return;
        }
        importing = true;
        setFormEnabled(false);
        status.setText("正在读取配置文件；当前配置尚未更改…");
        // Runs on the import thread. Each branch posts exactly one main-thread update that clears
        // `importing` and re-enables the form.
        imports.execute(() -> {
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                if (request == IMPORT_DIRECTORY) {
                    String json = SchoolDirectory.readText(input);
                    SchoolDirectory imported = SchoolDirectory.parse(json);
                    main.post(() -> {
                        // The activity may have finished while reading, so the update is dropped
                        // instead of touching a dead UI.
                        if (isDestroyed() || isFinishing()) return;
                        importing = false;
                        setFormEnabled(true);
                        status.setText("");
                        previewDirectory(json, imported);
                    });
                    return;
                }
                CampusSite.Profile imported = CampusConfigImport.read(input);
                main.post(() -> {
                    if (isDestroyed() || isFinishing()) return;
                    importing = false;
                    setFormEnabled(true);
                    status.setText("");
                    previewImport(imported);
                });
            } catch (Exception failed) {
                // `IllegalArgumentException` messages from parsing are shown as they are. Any
                // other failure, such as a stream error, gets a generic retry hint.
                String message = failed instanceof IllegalArgumentException
                        ? failed.getMessage() : "未能读取配置文件，请重新选择，或改用粘贴配置。";
                main.post(() -> {
                    if (isDestroyed() || isFinishing()) return;
                    importing = false;
                    setFormEnabled(true);
                    status.setText(message);
                });
            }
        });
    }

    /**
     * Lists each of the four fields against the imported value before anything changes. Accepting
     * only fills the form; saving still needs the save button.
     */
    private void previewImport(CampusSite.Profile imported) {
        if (saving || importing || CampusConfiguration.requiresRestart()) return;
        StringBuilder message = new StringBuilder(
                "以下对比当前表单。填入只替换表单内容，不保存、不退出连接。\n\n");
        previewField(message, "校园认证域", domain.getText().toString(), imported.domain);
        previewField(message, "VPN HTTPS 入口", vpn.getText().toString(), imported.vpnUrl);
        previewField(message, "门户通知列表",
                list.getText().toString(), imported.portalListUrl);
        previewField(message, "门户登录入口",
                portalLogin.getText().toString(), imported.loginUrl);
        message.append("保存后需重新认证，已有缓存按站点和账号隔离保留。导入地址不保证门户页面结构兼容。");
        if (imported.portalListUrl.startsWith("http://")
                || imported.loginUrl.startsWith("http://")) {
            message.append("\n此配置包含未加密的 HTTP 门户，请向学校确认。");
        }
        ScrollView scroll = new ScrollView(this);
        TextView body = text(message.toString(), 13, INK);
        body.setTextIsSelectable(true);
        body.setPadding(dp(20), dp(12), dp(20), dp(12));
        scroll.addView(body);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("配置预览 · 尚未保存")
                .setView(scroll)
                .setPositiveButton("填入表单", (ignored, which) -> {
                    fillForm(imported);
                    // Clears the directory selection so `rememberSelection` later labels this
                    // profile as a custom campus.
                    selectedName = "";
                    selectedScope = "";
                    selectedSchool.setText("自定义校园 · 尚未保存");
                    // Consent stays ticked only when the imported profile equals the active one.
                    // Any real change makes the user confirm the connection notice again.
                    consent.setChecked(CampusConfiguration.isUnchanged(imported));
                    status.setText("已填入表单，尚未保存。请核对入口与连接服务说明，再点击保存。");
                })
                .setNegativeButton("取消", null)
                .create();
        dialog.setOnShowListener(shown -> dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SECURE));
        dialog.show();
    }

    /**
     * Compares the trimmed field text exactly with the imported value. For example, " a.edu "
     * against "a.edu" counts as the same, while "A.edu" counts as a change. An empty field is
     * shown as not filled in.
     */
    private void previewField(StringBuilder output, String label,
                              String current, String imported) {
        String trimmed = current.trim();
        boolean same = trimmed.equals(imported);
        output.append(label).append(same ? " · 相同\n" : " · 将更改\n");
        if (!same) output.append("当前：")
                .append(trimmed.isEmpty() ? "未填写" : trimmed).append('\n');
        output.append("导入：").append(imported).append("\n\n");
    }

    private void fillForm(CampusSite.Profile profile) {
        domain.setText(profile.domain);
        vpn.setText(profile.vpnUrl);
        list.setText(profile.portalListUrl);
        portalLogin.setText(profile.loginUrl);
    }

    /**
     * Stores the school name under the profile's scope id, but only when the saved scope matches
     * the selected one. If a user picks a school with scope s1 and then edits the fields so the
     * saved scope is s2, s2 is stored as a custom campus. `apply` writes in the background.
     */
    private void rememberSelection(CampusSite.Profile profile) {
        String label = profile.scopeId.equals(selectedScope) && !selectedName.isEmpty()
                ? selectedName : "自定义校园";
        getSharedPreferences("school-selection", MODE_PRIVATE).edit().
                putString("name:" + profile.scopeId, label).apply();
    }

    private void renderSchools() {
        // Returns early if the row container does not exist yet.
        if (schoolRows == null) return;
        schoolRows.removeAllViews();
        String query = schoolSearch.getText().toString();
        CampusSite.Profile current = CampusSite.current();
        // The current-school row appears for an empty query, or when the trimmed query is a
        // substring of the fixed label plus the domain. The match is case-sensitive.
        if (current.configured && (query.trim().isEmpty()
                || ("当前学校 " + current.domain).contains(query.trim()))) {
            Button row = button("当前学校  ·  " + current.domain, false);
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            row.setPadding(dp(16), 0, dp(16), 0);
            row.setOnClickListener(v -> {
                // Re-selecting the active school restores its fields, its remembered name and the
                // stored consent. Saving then takes the unchanged path.
                if (saving || importing) return;
                fillForm(current);
                selectedScope = current.scopeId;
                selectedName = getSharedPreferences("school-selection", MODE_PRIVATE).
                        getString("name:" + current.scopeId, "当前学校");
                selectedSchool.setText(selectedName + " · 当前使用");
                consent.setChecked(CampusConfiguration.hasConsent());
                status.setText("配置未改变，可直接继续使用。");
            });
            add(schoolRows, row, 4);
        }
        if (directory == null) {
            add(schoolRows, text("还没有学校目录。导入提供给你的目录文件，即可按名称选校；也可展开高级配置。", 14, MUTED), 8);
            return;
        }
        // At most 20 rows are built. After 20 rows `shown` is 20, so the 21st match breaks out of
        // the loop. `shown` is 0 only when there are no matches at all.
        List<SchoolDirectory.Entry> matches = directory.search(query);
        int shown = 0;
        for (SchoolDirectory.Entry entry : matches) {
            if (shown++ >= 20) break;
            Button row = button(entry.name + "\n" + entry.profile.domain, false);
            row.setTextSize(15);
            row.setMinHeight(dp(64));
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            row.setPadding(dp(16), dp(8), dp(16), dp(8));
            // A rebuild can happen during a save or import (the query field is disabled then, but
            // a directory import also re-renders), so new rows take their enabled state from the
            // flags.
            row.setEnabled(!saving && !importing);
            row.setOnClickListener(v -> selectSchool(entry));
            add(schoolRows, row, 6);
        }
        if (shown == 0) add(schoolRows, text("未找到学校。可更换关键词，或从高级配置添加。", 14, MUTED), 8);
        else if (matches.size() > 20) {
            add(schoolRows, text("显示前 20 项，请输入学校名称缩小范围。", 13, MUTED), 8);
        }
    }

    /**
     * Shows the school's connection, notice list and login addresses for confirmation. Only after
     * confirmation are they copied into the form.
     */
    private void selectSchool(SchoolDirectory.Entry entry) {
        if (saving || importing || CampusConfiguration.requiresRestart()) return;
        CampusSite.Profile selected = entry.profile;
        String prompt = "请核对学校公开入口。选中只填入表单，点击保存后才生效。\n\n"
                + "校园连接：" + selected.vpnUrl + "\n\n"
                + "通知列表：" + selected.portalListUrl + "\n\n"
                + "门户登录：" + selected.loginUrl + "\n\n"
                + "当前支持的连接与门户模板；目录不代表学校官方背书或实际连接验证。";
        // Here an `http:` prefix on either portal address adds a note that the page may be
        // unencrypted.
        if (selected.portalListUrl.startsWith("http:")
                || selected.loginUrl.startsWith("http:")) {
            prompt += "\n此配置含 HTTP 门户地址，网页传输可能未加密；自动密码登录仅可用于已确认的 HTTPS 认证页面。";
        }
        AlertDialog confirm = new AlertDialog.Builder(this)
                .setTitle(entry.name)
                .setMessage(prompt)
                .setNegativeButton("取消", null)
                .setPositiveButton("选择学校", (dialog, which) -> {
                    fillForm(selected);
                    selectedName = entry.name;
                    selectedScope = selected.scopeId;
                    selectedSchool.setText(entry.name + " · "
                            + (CampusConfiguration.isUnchanged(selected)
                            ? "当前使用" : "待保存"));
                    // As with imports, consent stays ticked only when the chosen profile equals
                    // the active configuration.
                    consent.setChecked(CampusConfiguration.isUnchanged(selected));
                    status.setText("已选择学校，请核对连接服务说明后继续。");
                })
                .create();
        confirm.show();
        // The secure flag is added after `show()`, when the dialog window already exists.
        confirm.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * The directory is written to local storage before the in-memory copy is swapped. If the write
     * throws, the old directory stays in use and the list is not rebuilt.
     */
    private void previewDirectory(String json, SchoolDirectory imported) {
        AlertDialog confirm = new AlertDialog.Builder(this)
                .setTitle("导入学校目录")
                .setMessage("目录包含 " + imported.schools.size()
                        + " 所学校的配置模板。确认后保存在本机并替换旧目录，可离线搜索。"
                        + "当前学校和登录状态保持不变；选择学校时请核对实际服务地址。")
                .setNegativeButton("取消", null)
                .setPositiveButton("导入目录", (dialog, which) -> {
                    try {
                        new SchoolDirectoryStore(this).save(json);
                        directory = imported;
                        renderSchools();
                        status.setText("学校目录已导入，请搜索并选择学校。");
                    } catch (Exception failed) {
                        status.setText("目录未能保存，请重试。当前校园配置未更改。");
                    }
                })
                .create();
        confirm.show();
        confirm.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Takes an address, which `SchoolDirectory.downloadUrl` checks and returns. The file is
     * fetched on the import thread, and the result goes to the same import confirmation as a
     * picked file.
     */
    private void downloadDirectory() {
        if (saving || importing || CampusConfiguration.requiresRestart()) return;
        EditText url = new EditText(this);
        url.setSingleLine(true);
        url.setHint("https://目录提供方/学校目录.json");
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        url.setTextSize(15);
        url.setSaveEnabled(false);
        url.setFilters(new android.text.InputFilter[] {
                new android.text.InputFilter.LengthFilter(4096)});
        LinearLayout body = column();
        body.setPadding(dp(20), dp(8), dp(20), 0);
        body.addView(text("填写你信任的目录提供方地址。只下载配置数据，下载后仍需确认导入。",
                14, MUTED));
        add(body, url, 12);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("下载学校目录")
                .setView(body)
                .setNegativeButton("取消", null)
                .setPositiveButton("下载", null)
                .create();
        dialog.setOnShowListener(shown -> {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                final String address;
                // A rejected address shows its message on the field and keeps the dialog open. A
                // valid one closes it and starts the download.
                try { address = SchoolDirectory.downloadUrl(url.getText().toString()); }
                catch (IllegalArgumentException invalid) {
                    url.setError(invalid.getMessage());
                    return;
                }
                dialog.dismiss();
                importing = true;
                setFormEnabled(false);
                status.setText("正在下载学校目录…");
                imports.execute(() -> {
                    try {
                        HttpURLConnection connection = (HttpURLConnection)
                                new URL(address).openConnection();
                        // Published so `onDestroy` can disconnect a download that is still
                        // running.
                        directoryConnection = connection;
                        // Redirects are not followed, so any 3xx reply fails the 200 check below.
                        // An empty Cookie header is also sent and caches are bypassed.
                        connection.setInstanceFollowRedirects(false);
                        connection.setConnectTimeout(10_000);
                        connection.setReadTimeout(10_000);
                        connection.setUseCaches(false);
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setRequestProperty("Cookie", "");
                        if (Thread.currentThread().isInterrupted()
                                || connection.getResponseCode() != HttpURLConnection.HTTP_OK
                                || connection.getContentLength() > 256 * 1024) {
                            throw new IOException("Invalid directory response");
                        }
                        // One overall 30-second deadline on top of the per-read 10-second timeout,
                        // so a server trickling bytes cannot keep the download alive indefinitely.
                        long deadline = SystemClock.elapsedRealtime() + 30_000;
                        String json;
                        // Fails the read once the thread is interrupted or the overall deadline has passed.
                        try (InputStream raw = connection.getInputStream();
                             InputStream input = new FilterInputStream(raw) {
                                 // Every buffered read checks for the `shutdownNow` interrupt and
                                 // the deadline before reading more, and fails with an
                                 // `IOException` otherwise.
                                 @Override public int read(byte[] buffer, int offset, int count)
                                         throws IOException {
                                     if (Thread.currentThread().isInterrupted()
                                             || SystemClock.elapsedRealtime() > deadline) {
                                         throw new IOException("Directory timeout");
                                     }
                                     return super.read(buffer, offset, count);
                                 }
                             }) {
                            json = SchoolDirectory.readText(input);
                        }
                        SchoolDirectory imported = SchoolDirectory.parse(json);
                        main.post(() -> {
                            if (isFinishing() || isDestroyed()) return;
                            importing = false;
                            setFormEnabled(true);
                            status.setText("");
                            previewDirectory(json, imported);
                        });
                    } catch (Exception failed) {
                        // Every failure, whether a bad address, HTTP error, timeout or parse
                        // error, shows the same message. The form is re-enabled unless the
                        // activity is finishing.
                        main.post(() -> {
                            if (isFinishing() || isDestroyed()) return;
                            importing = false;
                            setFormEnabled(true);
                            status.setText("目录下载失败。请检查地址或改用文件导入；重定向和不支持的目录会被拒绝。");
                        });
                    } finally {
                        // Clears the shared field before disconnecting, so `onDestroy` and this
                        // block don't both act on a stale connection later.
                        HttpURLConnection closing = directoryConnection;
                        directoryConnection = null;
                        if (closing != null) closing.disconnect();
                    }
                });
            });
        });
        dialog.show();
    }

    /**
     * When started without a result request, this activity decides the next step itself. A restart
     * finishes every activity in the task and kills the process 200 ms later. Success opens the
     * authentication screen. When a caller waits for a result, the result code alone is returned.
     */
    private void finishWithResult(int result) {
        if (getCallingActivity() == null) {
            if (result == RESULT_RESTART_REQUIRED) {
                finishAffinity();
                main.postDelayed(() -> android.os.Process.killProcess(
                        android.os.Process.myPid()), 200);
                return;
            }
            if (result == RESULT_OK) startActivity(new Intent(this, CampusAuthActivity.class));
        }
        setResult(result);
        finish();
    }

    @Override public void onBackPressed() {
        // Back is ignored during a save so the wipe-and-save sequence is not cut off. A pending
        // restart turns back into the close-app path.
        if (saving) return;
        if (CampusConfiguration.requiresRestart()) {
            finishWithResult(RESULT_RESTART_REQUIRED);
            return;
        }
        super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // Cancels the save deadline, interrupts any import task, and disconnects a download in
        // flight before the activity goes away.
        main.removeCallbacks(clearDeadline);
        imports.shutdownNow();
        HttpURLConnection connection = directoryConnection;
        if (connection != null) connection.disconnect();
        super.onDestroy();
    }

    private EditText field(LinearLayout parent, String label, String hint, boolean url) {
        EditText edit = new EditText(this);
        // A generated id lets the label point at the field with `setLabelFor`, so accessibility
        // services read the label for it.
        edit.setId(View.generateViewId());
        edit.setSingleLine(true);
        edit.setHint(hint);
        edit.setSaveEnabled(false);
        // URL fields use the URI keyboard. The domain field uses visible-password input, which
        // with no-suggestions keeps the keyboard from offering corrections.
        edit.setInputType((url ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        edit.setTextSize(15);
        edit.setTextColor(INK);
        edit.setHintTextColor(0xFF8B93A1);
        edit.setMinHeight(dp(56));
        edit.setPadding(dp(14), dp(12), dp(14), dp(12));
        edit.setBackground(shape(BACKGROUND, 0xFFDCE1E9, 10));
        TextView title = text(label, 14, INK);
        title.setLabelFor(edit.getId());
        // The first field in the panel gets no top gap; each later label sits 18 dp below the
        // field before it.
        add(parent, title, parent.getChildCount() == 0 ? 0 : 18);
        add(parent, edit, 8);
        return edit;
    }

    /**
     * Converts dp to pixels and rounds. For example, at density 2.75, 16 dp gives 44 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout v=new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private TextView text(String value,int sp,int color){TextView v=new TextView(this);v.setText(value);v.setTextSize(sp);v.setTextColor(color);v.setLineSpacing(dp(3),1);return v;}
    /**
     * A stroke of 0 means no border, which is how primary buttons get a plain blue fill.
     */
    private GradientDrawable shape(int fill,int stroke,int radius){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(radius));if(stroke!=0)d.setStroke(dp(1),stroke);return d;}
    private void add(LinearLayout parent,View child,int top){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.topMargin=dp(top);parent.addView(child,p);}
    /**
     * Primary buttons get white text on blue. All others get dark text on white with a light grey
     * border.
     */
    private Button button(String label,boolean primary){Button b=new Button(this);b.setText(label);b.setAllCaps(false);b.setTextSize(15);b.setTextColor(primary?Color.WHITE:INK);b.setMinHeight(dp(52));b.setBackground(shape(primary?BLUE:Color.WHITE,primary?0:0xFFDCE1E9,10));return b;}
}
