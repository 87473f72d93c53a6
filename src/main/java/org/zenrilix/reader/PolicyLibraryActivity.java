/*
 * Shows, imports, edits, deletes and clears the locally stored policy documents of the profile
 * passed in the launching intent. Every background job runs on one single-thread worker and takes
 * a token from an incremented `sequence`; its UI-thread callback applies results only while
 * `active(token)` still holds, so starting new work or calling `cancelWork` makes older results
 * ignored. An import goes from the system picker to `onActivityResult`, which extracts text on the
 * worker, then to the `edit` dialog for metadata, then to `mutate`, which writes under
 * `AiSettings.LOCK` and finally calls `reload`. A self-rescheduling `monitor` compares the
 * rendered revision with the library and rereads or hides content when it changes or cannot be
 * checked. Dialogs go through `track`, so at most one is open at a time.
 */
package org.zenrilix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class PolicyLibraryActivity extends Activity {
    /**
     * Intent extra that holds the profile; `onCreate` finishes at once if `AiProfile.owns` rejects
     * it.
     */
    public static final String EXTRA_PROFILE = "profile";
    /**
     * Request code passed to the picker and matched in `onActivityResult`, which ignores results
     * carrying any other code.
     */
    private static final int PICK_DOCUMENT = 421;

    /**
     * A single thread means reload, import and save jobs never overlap and run in submission
     * order; `onDestroy` shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private PolicyLibrary library;
    private LinearLayout list;
    private TextView status;
    private String profile;
    /**
     * Volatile because `active` reads it on the worker thread inside `mutate`, while increments
     * happen only on the main thread.
     */
    private volatile long sequence;
    /**
     * Only the most recently submitted job is kept; `cancelWork` cancels it with interruption.
     */
    private Future<?> task;
    /**
     * True while an extraction is pending, so `onResume` skips `reload`; a reload would increment
     * `sequence` and cause the import result to be discarded.
     */
    private boolean importing;
    /**
     * -1 means nothing is rendered, and while it is -1 the monitor skips the revision check.
     */
    private long displayedRevision = -1;
    private AlertDialog openDialog;
    /**
     * Reposts itself every 500 ms; the early return does not repost, which ends the polling loop
     * once the activity is finishing or destroyed or the profile check fails.
     */
    private final Runnable monitor = new Runnable() { public void run() {
        if (isDestroyed() || isFinishing() || !AiProfile.owns(PolicyLibraryActivity.this, profile)) {
            // When ownership is lost on a live activity, visible content and dialogs are cleared
            // before finishing so nothing from the old profile stays on screen.
            if (!isDestroyed() && !isFinishing()) { cancelWork(); dismissDialog(); list.removeAllViews(); status.setText(""); finish(); }
            return;
        }
        try {
            if (displayedRevision >= 0 && !library.isCurrent(displayedRevision)) {
                // The shown revision is outdated: drop stale dialogs and pending work before rereading.
                cancelWork(); dismissDialog(); list.removeAllViews(); displayedRevision = -1;
                reload("政策资料已变化，已重新读取本机版本。");
            }
        } catch (RuntimeException failure) {
            cancelWork(); dismissDialog(); list.removeAllViews(); displayedRevision = -1;
            status.setText("政策资料暂时无法核对，已隐藏显示内容，请返回后重试。");
        }
        main.postDelayed(this, 500);
    }};

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Blocks screenshots and screen capture of the extracted text; dialogs get the same flag
        // in `secure`.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        profile = getIntent().getStringExtra(EXTRA_PROFILE);
        if (!AiProfile.owns(this, profile)) { finish(); return; }
        library = new PolicyLibrary(this, profile);
        LinearLayout content = column(); content.setPadding(dp(20), dp(16), dp(20), dp(24)); content.setBackgroundColor(Color.WHITE);
        ScrollView scroll = new ScrollView(this); scroll.addView(content); setContentView(scroll);
        button(content, "‹ 返回阅读", this::finish);
        note(content, "政策资料库", 24, ReaderUi.INK);
        note(content, "添加与你相关的政策，摘要时可检索相关条款并查看资料依据。资料由你提供，应用不验证其真实性、效力或适用范围。", 14, ReaderUi.MUTED);
        button(content, "导入政策文件（TXT / PDF）", () -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "text/plain", "application/pdf" });
            try { startActivityForResult(intent, PICK_DOCUMENT); }
            catch (ActivityNotFoundException ignored) { status.setText("本机没有可用文件选择器。"); }
        });
        note(content, "仅保存在当前账号本机，不会自动上传。最多 20 份、每份 8 MiB / 40 页 / 100000 字符，文字总量 1000000 字符。超限文件不截取导入。", 12, ReaderUi.MUTED);
        note(content, "本版支持 UTF-8 TXT、文字版 PDF。只保存提取的文字与文件名，不保留原文件；图片、扫描件、嵌入附件不解析，表格阅读顺序可能改变。请保留原文件用于核对。", 12, ReaderUi.MUTED);
        status = note(content, "正在读取本机资料…", 14, ReaderUi.BLUE);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        list = column(); content.addView(list);
        button(content, "清空当前账号的政策资料", () -> show(new AlertDialog.Builder(this).setTitle("清空政策资料？")
                .setMessage("删除本机提取文字和当前账号的全部 AI 摘要缓存，停止尚未完成的摘要；通知、阅读状态和标签保留。已经发送给服务方的内容不会撤回。")
                .setPositiveButton("清空", (d, w) -> mutate(library::clear, "资料已清空；相关摘要已失效。")).setNegativeButton("取消", null).create()));
    }

    /**
     * A null `library` means `onCreate` returned early. Removing `monitor` before posting keeps a
     * single polling loop after repeated resumes.
     */
    @Override protected void onResume() { super.onResume(); if (library != null) { if (!AiProfile.owns(this, profile)) { finish(); return; } main.removeCallbacks(monitor); main.post(monitor); if (!importing) reload(""); } }
    /**
     * Stopping cancels work and closes dialogs; `onResume` restarts the monitor and rereads, but a
     * pending import is discarded.
     */
    @Override protected void onStop() { main.removeCallbacks(monitor); cancelWork(); dismissDialog(); super.onStop(); }
    @Override protected void onDestroy() { main.removeCallbacksAndMessages(null); cancelWork(); dismissDialog(); worker.shutdownNow(); super.onDestroy(); }

    // Bumping the sequence invalidates results of any work started earlier.
    private void cancelWork() { sequence++; importing = false; Future<?> previous = task; if (previous != null) previous.cancel(true); task = null; }
    /**
     * Accepts a result only if no newer job or cancellation has happened since the token was
     * taken, the activity is alive and the profile is still owned.
     */
    private boolean active(long token) { return token == sequence && !isFinishing() && !isDestroyed() && AiProfile.owns(this, profile); }

    /**
     * Takes a snapshot on the worker and renders it on the UI thread. An empty `optionalMessage`
     * shows the document count, and any other text replaces it.
     */
    private void reload(String optionalMessage) {
        long token = ++sequence;
        task = worker.submit(() -> {
            try {
                PolicyLibrary.Snapshot snapshot = library.snapshot();
                runOnUiThread(() -> {
                    if (!active(token)) return;
                    render(snapshot);
                    // For example, with 3 documents and an empty message the status reads "本机资料 3
                    // / 20 份…".
                    status.setText(optionalMessage.isEmpty() ? "本机资料 " + snapshot.documents.size() + " / 20 份。添加、编辑或删除会使旧摘要失效。" : optionalMessage);
                });
            } catch (RuntimeException failure) {
                // A read failure leaves the previous list untouched and only updates the status.
                runOnUiThread(() -> { if (active(token)) status.setText("无法读取政策资料，未使用资料生成摘要。请检查存储空间后重试。"); });
            }
        });
    }

    private void render(PolicyLibrary.Snapshot snapshot) {
        // Recording the revision lets the monitor detect later changes made elsewhere.
        displayedRevision = snapshot.revision;
        list.removeAllViews();
        if (snapshot.documents.isEmpty()) { note(list, "尚未添加资料。可先导入与你关注的通知相关的政策文件。", 14, ReaderUi.MUTED); return; }
        for (PolicyLibrary.Document document : snapshot.documents) {
            note(list, document.title, 18, ReaderUi.INK); note(list, description(document), 13, ReaderUi.MUTED);
            // Each lambda captures its own `document`, so the buttons act on the document they are
            // listed under.
            button(list, "查看文字与页码", () -> showText(document));
            button(list, "编辑资料信息", () -> edit(document, null, document.sourceLabel));
            button(list, "删除这份资料", () -> show(new AlertDialog.Builder(this).setTitle("删除资料？")
                    .setMessage("删除“" + document.title + "”的本机文字，并清理当前账号的 AI 摘要缓存。")
                    .setPositiveButton("删除", (d, w) -> mutate(() -> library.delete(document.id), "资料已删除；相关摘要已失效。")).setNegativeButton("取消", null).create()));
        }
    }

    /**
     * Builds a multi-line summary used both in the list and at the top of the text viewer; empty
     * fields appear as "未填写".
     */
    private static String description(PolicyLibrary.Document document) {
        return "状态：" + document.status + "（由你填写）\n版本：" + known(document.version) + "  ·  发布单位：" + known(document.issuer)
                + "\n生效：" + known(document.validFrom) + "  至  " + known(document.validUntil)
                + "\n适用范围：" + known(document.scope) + "\n资料来源：" + known(document.sourceLabel)
                + "\n" + document.pages.size() + " 页文字";
    }

    private static String known(String value) { return value.isEmpty() ? "未填写" : value; }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Ignores canceled picks, other request codes, results without a URI, and cases where the
        // profile is no longer owned.
        if (code != PICK_DOCUMENT || result != RESULT_OK || data == null || data.getData() == null || !AiProfile.owns(this, profile)) return;
        Uri uri = data.getData();
        // Only `content:` URIs are accepted, which is the scheme `ACTION_OPEN_DOCUMENT` returns.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) { status.setText("请选择系统文件选择器中的文件。"); return; }
        // The new token invalidates any pending reload or save, and `importing` stops `onResume`
        // from starting a reload.
        importing = true; long token = ++sequence; status.setText("正在本机提取文字；不会上传资料…");
        task = worker.submit(() -> {
            try {
                // Defaults apply when the provider returns no cursor or null columns; a size of -1
                // skips the size check, so only a known size over the limit is rejected.
                String name = "政策资料"; long size = -1;
                try (Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex);
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex);
                    }
                }
                // 8388608 is 8 × 1024 × 1024 bytes, which is 8 MiB.
                if (size > 8388608L) throw new PolicyImport.ImportException("文件超过 8 MiB，请选择较小文件");
                if (name.length() > 500) throw new PolicyImport.ImportException("文件名过长，请重命名后导入");
                String displayName = name; PolicyImport.Result imported;
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    // Parsing gets the MIME type reported by the resolver, and the stream is
                    // closed before the UI step.
                    imported = PolicyImport.read(this, input, displayName, getContentResolver().getType(uri));
                }
                // Extracted text is not saved yet; it only goes into the add dialog, where the
                // user checks it before saving.
                runOnUiThread(() -> { if (!active(token)) return; importing = false; status.setText("已提取文字，请核对资料信息后保存。还没有发送给 AI 服务。"); edit(null, imported, displayName); });
            } catch (Exception failure) {
                String message = failure instanceof PolicyImport.ImportException ? failure.getMessage() : "文件无法读取，请选择可用的文字版 PDF 或 UTF-8 TXT";
                runOnUiThread(() -> { if (active(token)) { importing = false; status.setText(message != null ? message : "文件解析失败，未导入资料。"); } });
            }
        });
    }

    /**
     * With `existing` null this adds a new document from `imported`, and `imported` must then be
     * non-null. Otherwise it updates only the metadata of `existing`, and `imported` is unused.
     */
    private void edit(PolicyLibrary.Document existing, PolicyImport.Result imported, String fileName) {
        if (!AiProfile.owns(this, profile)) return;
        LinearLayout form = column(); form.setPadding(dp(18), dp(8), dp(18), dp(8));
        note(form, "字段由你填写，仅作检索和核对参考；留空代表未知。资料有新版本时请删除旧版后重新导入，或分别标明有效状态。", 13, ReaderUi.MUTED);
        // Removes a trailing .pdf or .txt in any case; for example "Rules.PDF" becomes "Rules",
        // while "a.pdf.txt" becomes "a.pdf".
        String title = existing != null ? existing.title : fileName.replaceFirst("(?i)\\.(pdf|txt)$", "");
        EditText titleInput = field(form, "资料标题", title, 200);
        EditText issuer = field(form, "发布单位", existing == null ? "" : existing.issuer, 200);
        EditText version = field(form, "版本 / 文号", existing == null ? "" : existing.version, 100);
        EditText from = field(form, "生效日期（YYYY-MM-DD，未知留空）", existing == null ? "" : existing.validFrom, 10);
        EditText until = field(form, "失效日期（YYYY-MM-DD，未知留空）", existing == null ? "" : existing.validUntil, 10);
        EditText scope = field(form, "适用对象 / 校区 / 范围", existing == null ? "" : existing.scope, 500);
        EditText source = field(form, "来源说明 / 原文件名", existing != null ? existing.sourceLabel : fileName, 500);
        note(form, "效力状态（需自行核对）", 14, ReaderUi.INK); Spinner status = new Spinner(this); status.setMinimumHeight(dp(48));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, PolicyLibrary.STATUSES); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); status.setAdapter(adapter);
        if (existing != null) status.setSelection(Arrays.asList(PolicyLibrary.STATUSES).indexOf(existing.status));
        form.addView(status); TextView error = note(form, "", 13, ReaderUi.DANGER);
        ScrollView scroll = new ScrollView(this); scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(existing == null ? "核对并添加政策" : "编辑政策信息").setView(scroll)
                .setPositiveButton("保存", null).setNegativeButton("取消", null).create();
        // The save handler is attached after the dialog is shown and replaces the default one, so
        // the dialog stays open when `Metadata` throws `IllegalArgumentException`; that message is
        // shown in `error`.
        dialog.setOnShowListener(d -> { secure(dialog); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                PolicyLibrary.Metadata metadata = new PolicyLibrary.Metadata(titleInput.getText().toString(), issuer.getText().toString(), version.getText().toString(),
                        from.getText().toString(), until.getText().toString(), scope.getText().toString(), (String) status.getSelectedItem(), source.getText().toString());
                // The dialog closes before saving starts, and success or failure is then reported
                // through `status`.
                dialog.dismiss();
                mutate(() -> { if (existing == null) library.add(metadata, imported.pages); else library.update(existing.id, metadata); }, "资料已保存；旧摘要已失效。未向 AI 服务发送内容。");
            } catch (IllegalArgumentException failure) { error.setText(failure.getMessage()); }
        }); });
        track(dialog); dialog.show();
    }

    /**
     * Runs a library change on the worker. The token and interruption are rechecked inside
     * `AiSettings.LOCK`, so a change cancelled while waiting for the lock is never applied.
     */
    private void mutate(Runnable action, String successMessage) {
        if (!AiProfile.owns(this, profile)) return;
        long token = ++sequence; status.setText("正在保存本机资料…");
        task = worker.submit(() -> {
            // On success the UI thread calls `reload`, which takes a new token and shows
            // `successMessage` in place of the count.
            try { synchronized (AiSettings.LOCK) { if (!active(token) || Thread.currentThread().isInterrupted()) return; action.run(); } runOnUiThread(() -> { if (active(token)) reload(successMessage); }); }
            catch (RuntimeException failure) {
                // Validation messages from `IllegalArgumentException` are shown as they are, and
                // other runtime failures get a storage hint.
                String message = failure instanceof IllegalArgumentException ? failure.getMessage() : "资料未能保存，请检查本机存储空间后重试。";
                runOnUiThread(() -> { if (active(token)) status.setText(message); });
            }
        });
    }

    private void showText(PolicyLibrary.Document document) {
        LinearLayout text = column(); text.setPadding(dp(18), dp(8), dp(18), dp(8));
        note(text, description(document), 13, ReaderUi.MUTED);
        note(text, "这是提取文字，非原文件排版。图片及表格可能未完整解析；请同时核对自己保存的原文件。", 13, ReaderUi.DANGER);
        // Pages are shown numbered from 1, matching the "第 n 页" labels.
        for (int index = 0; index < document.pages.size(); index++) {
            note(text, "第 " + (index + 1) + " 页", 16, ReaderUi.BLUE);
            // Whitespace-only pages get a note instead of blank space, and each page's text can be
            // selected for copying.
            note(text, document.pages.get(index).trim().isEmpty() ? "本页未提取到文字，不代表本页没有内容。" : document.pages.get(index), 15, ReaderUi.INK).setTextIsSelectable(true);
        }
        ScrollView scroll = new ScrollView(this); scroll.addView(text);
        show(new AlertDialog.Builder(this).setTitle(document.title).setView(scroll).setPositiveButton("关闭", null).create());
    }

    private void show(AlertDialog dialog) {
        dialog.setOnShowListener(ignored -> secure(dialog)); track(dialog); dialog.show();
    }

    /**
     * Closes any previous dialog first. The dismiss listener clears `openDialog` only while it
     * still points at this dialog, so a late dismiss of an old dialog cannot clear the field for a
     * newer one.
     */
    private void track(AlertDialog dialog) {
        dismissDialog(); openDialog = dialog;
        dialog.setOnDismissListener(ignored -> { if (openDialog == dialog) openDialog = null; });
    }

    /**
     * The field is cleared before `dismiss`, so the dismiss listener sees a mismatch and leaves it
     * alone.
     */
    private void dismissDialog() { AlertDialog dialog = openDialog; openDialog = null; if (dialog != null) dialog.dismiss(); }

    /**
     * Sets the height to 85% of the display; for example a 2000 px tall screen gives 1700 px.
     */
    private void secure(AlertDialog dialog) {
        if (dialog.getWindow() == null) return; dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, (int) (getResources().getDisplayMetrics().heightPixels * 0.85));
    }

    private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

    private EditText field(LinearLayout parent, String label, String value, int max) {
        // With saving and autofill turned off, the typed metadata is kept neither in the view's
        // saved instance state nor by autofill services.
        note(parent, label, 13, ReaderUi.INK); EditText input = new EditText(this); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); input.setTextSize(14); input.setMinHeight(dp(48)); input.setSingleLine(true); input.setSaveEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        // Caps input at `max` characters; for example the date fields accept 10, the length of
        // YYYY-MM-DD.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
        input.setText(value); parent.addView(input); return input;
    }

    /**
     * Adds a padded label to `parent` and returns it, so callers such as the status line and the
     * error view can change its text later.
     */
    private TextView note(LinearLayout parent, String value, int size, int color) { TextView view = ReaderUi.text(this, value, size, color); view.setPadding(0, dp(8), 0, dp(8)); view.setLineSpacing(dp(3), 1); parent.addView(view); return view; }

    private void button(LinearLayout parent, String label, Runnable click) { Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setMinHeight(dp(48)); button.setOnClickListener(v -> click.run()); parent.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); }

    private int dp(int value) { return ReaderUi.dp(this, value); }
}
