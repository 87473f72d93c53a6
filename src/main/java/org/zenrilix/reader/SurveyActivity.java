/*
 * Builds a questionnaire screen in code that collects three ratings and an optional note. It turns
 * the answers into indented JSON, shows that exact text in a dialog, and passes it through the
 * system share chooser to whatever app the user picks. onCreate, preview, the share button and
 * onResume each recheck PreferenceProfile.ownsCurrent against the profile extra and close the
 * screen when it fails. onCreate creates the spinners and note field that preview reads later. The
 * open dialog is kept in a field so that onStop can dismiss it.
 */
package org.zenrilix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/** Experience questionnaire with explicit preview and user-chosen destination. */
public final class SurveyActivity extends Activity {
    /**
     * Intent extra key for the profile this screen belongs to. onCreate reads it before any view
     * is built.
     */
    public static final String EXTRA_PROFILE = "profile";

    private static final String STATEMENT = "本问卷仅用于改善北邮人信息的使用体验。参与自愿，跳过不影响使用。"
            + "答卷不会自动上传，也不会附带校园账号、阅读记录或设备标识；你可以预览后自行分享给项目维护者。"
            + "请勿填写姓名、学号、密码、API Key 或粘贴通知正文。";

    private Spinner recommendation;
    private Spinner notifications;
    private Spinner summary;
    private EditText notes;
    /**
     * Kept so onStop can dismiss an open preview. It is null when no preview is showing.
     */
    private AlertDialog previewDialog;
    /**
     * Profile taken from the launching intent. It is null when the extra is absent.
     */
    private String profile;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        profile = getIntent().getStringExtra(EXTRA_PROFILE);
        // The check runs before any view exists, so a rejected profile never sees the form.
        if (!PreferenceProfile.ownsCurrent(this, profile)) {
            finish();
            return;
        }
        // FLAG_SECURE keeps the typed answers out of screenshots and the recent-apps thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        ScrollView scroll = new ScrollView(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(20), dp(16), dp(20), dp(28));
        page.setBackgroundColor(Color.WHITE);
        scroll.addView(page);
        setContentView(scroll);
        page.addView(button("返回", this::finish));
        text(page, "体验反馈", 24, 0xff19232d);
        text(page, STATEMENT, 14, 0xff56616f);
        recommendation = rating(page, "推荐内容是否符合你的关注？");
        notifications = rating(page, "提醒是否及时且不过度打扰？");
        summary = rating(page, "AI 摘要是否简洁、准确且有帮助？");
        text(page, "建议或遇到的问题（选填）", 17, 0xff19232d);
        notes = new EditText(this);
        notes.setHint("简述体验问题，不填写个人凭据");
        notes.setMinLines(4);
        notes.setGravity(Gravity.TOP);
        // With state saving off, the note is not restored from the saved-state Bundle when the
        // activity is recreated.
        notes.setSaveEnabled(false);
        // Limits the note to 1500 characters, which also bounds the size of the shared JSON.
        notes.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1500)});
        page.addView(notes, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        page.addView(button("预览答卷并选择是否分享", this::preview));
        text(page, "当前版本未配置问卷接收服务器。只有你在分享面板选择接收方后，答卷才会交给所选应用。", 13, 0xff56616f);
    }

    /**
     * Adds a question label and a six-entry spinner. Position 0 means no rating, and positions 1
     * to 5 equal the score, so picking "4  满意" is recorded as 4.
     */
    private Spinner rating(LinearLayout page, String question) {
        text(page, question, 17, 0xff19232d);
        Spinner spinner = new Spinner(this);
        spinner.setContentDescription(question);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                new String[]{"尚未使用 / 暂不评价", "1  很不满意", "2  不太满意", "3  一般", "4  满意", "5  很满意"});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        page.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)));
        return spinner;
    }

    private void preview() {
        // Rechecks ownership because the current profile may have changed while the form was open.
        if (!PreferenceProfile.ownsCurrent(this, profile)) {
            finish();
            return;
        }
        // Declared final so the share lambda can capture it, which means the share sends exactly
        // the text shown in the preview.
        final String json;
        try {
            // toString(2) indents nested values by two spaces so the preview is readable.
            json = new JSONObject()
                    .put("questionnaire_version", 1)
                    .put("purpose", "改善使用体验")
                    .put("recommendation", recommendation.getSelectedItemPosition())
                    .put("notifications", notifications.getSelectedItemPosition())
                    .put("ai_summary", summary.getSelectedItemPosition())
                    .put("notes", notes.getText().toString().trim()).toString(2);
        } catch (JSONException ignored) {
            // If JSON building fails, no dialog appears and the tap does nothing.
            return;
        }
        TextView preview = ReaderUi.text(this, json, 14, 0xff19232d);
        preview.setTextIsSelectable(true);
        preview.setPadding(dp(20), dp(12), dp(20), dp(12));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(preview);
        previewDialog = new AlertDialog.Builder(this)
                .setTitle("答卷预览：仅以下内容会分享")
                .setView(scroll)
                .setPositiveButton("选择分享对象", (dialog, which) -> {
                    // Checked again at tap time because the dialog can stay open across a profile
                    // switch.
                    if (!PreferenceProfile.ownsCurrent(this, profile)) {
                        finish();
                        return;
                    }
                    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_SUBJECT, "北邮人信息体验反馈")
                            .putExtra(Intent.EXTRA_TEXT, json);
                    // The chooser always makes the user pick a target. A failure such as
                    // ActivityNotFoundException is a RuntimeException, so it shows a toast instead
                    // of crashing.
                    try { startActivity(Intent.createChooser(share, "自行选择答卷接收方")); }
                    catch (RuntimeException ignored) {
                        Toast.makeText(this, "没有可用的分享应用", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("返回修改", null)
                .show();
    }

    private Button button(String label, Runnable action) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        view.setMinHeight(dp(48));
        // Wraps the Runnable so callers can pass method references such as this::finish.
        view.setOnClickListener(clicked -> action.run());
        return view;
    }

    private void text(LinearLayout page, String value, int size, int color) {
        TextView view = ReaderUi.text(this, value, size, color);
        view.setPadding(0, dp(12), 0, dp(10));
        view.setLineSpacing(dp(4), 1f);
        page.addView(view);
    }

    /**
     * Converts density-independent units to pixels through ReaderUi.dp.
     */
    private int dp(int value) { return ReaderUi.dp(this, value); }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the recheck when no profile extra was given, since onCreate already handled that
        // case at startup.
        if (profile != null && !PreferenceProfile.ownsCurrent(this, profile)) finish();
    }

    @Override
    protected void onStop() {
        // Dismissing here keeps a preview from outliving the visible screen. After returning, the
        // user taps preview again, and the JSON is rebuilt from the current fields.
        if (previewDialog != null) {
            previewDialog.dismiss();
            previewDialog = null;
        }
        super.onStop();
    }
}
