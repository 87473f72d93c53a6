/*
 * Builds in code a screen that takes an account and a six-digit dynamic password, passes them to
 * the shared CampusAuthController, and reflects each state the controller reports through the
 * Listener callbacks. onCreate first sends the user to configuration when none exists, then builds
 * the views and asks for connection consent before restoring an earlier session. onState sets
 * which fields and buttons are enabled, and onChallenge fills a card with the input that an extra
 * authentication step needs, sending the answer back through submitCode. Once access is ready,
 * finishConnected returns the profile id to a calling activity, or opens the reader when the
 * screen was started directly.
 */
package org.zenrilix.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.base.SFRandCodeMessage;

public final class CampusAuthActivity extends Activity implements CampusAuthController.Listener {
    private static final int BLUE = 0xFF2767D8;
    private static final int INK = 0xFF202124;
    private static final int MUTED = 0xFF647082;
    private static final int BACKGROUND = 0xFFF5F6F8;
    /**
     * Request code for the configuration screen; onActivityResult ignores results that carry any
     * other code.
     */
    private static final int CONFIGURATION = 201;

    private CampusAuthController auth;
    private EditText account;
    private EditText password;
    private TextView status;
    private TextView stateBadge;
    private LinearLayout challengeBox;
    private Button login;
    private Button cancel;
    private Button disconnect;
    private Button returnToReader;
    /**
     * True when the screen should close by itself on reaching ACCESS_READY. onCreate sets it only
     * when access is not ready yet and the intent did not ask to manage the connection, and every
     * login tap forces it true. Opening the screen only to inspect or disconnect therefore does
     * not bounce straight back.
     */
    private boolean autoReturnAfterConnect;

    /**
     * Guards finishConnected so repeated ACCESS_READY callbacks, or a return tap after one, set
     * the result and launch the reader at most once.
     */
    private boolean completing;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the window out of screenshots and task previews while codes are typed;
        // it is set before the configuration check so it applies even when onCreate returns early.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (!CampusConfiguration.isConfigured()) {
            // The rest of onCreate is skipped here and auth stays null, which is why onResume and
            // onPause check it; onActivityResult recreates the activity once configuration
            // succeeds.
            startActivityForResult(new Intent(this, CampusConfigActivity.class), CONFIGURATION);
            return;
        }
        // 状态栏与导航栏使用浅色外观。
        getWindow().setStatusBarColor(Color.WHITE);
        // The light navigation-bar icon flag only exists from Android O, so older versions get a
        // dark bar instead of white, keeping their light icons visible.
        getWindow().setNavigationBarColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? Color.WHITE : INK);
        int vis = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vis |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        getWindow().getDecorView().setSystemUiVisibility(vis);
        auth = CampusApplication.auth();
        // Example: with no ready session and no manageConnection extra this is true; with the
        // extra set to true it is false whatever the session state.
        autoReturnAfterConnect = !auth.isAccessReady()
                && !getIntent().getBooleanExtra("manageConnection", false);

        LinearLayout root = column();
        root.setBackgroundColor(BACKGROUND);
        // Excludes the whole view tree from autofill, so neither the account nor any code field is
        // offered to an autofill service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) root.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        LinearLayout appBar = new LinearLayout(this);
        appBar.setOrientation(LinearLayout.HORIZONTAL);
        appBar.setGravity(Gravity.CENTER_VERTICAL);
        appBar.setBackgroundColor(Color.WHITE);
        appBar.setPadding(dp(8), dp(4), dp(16), dp(4));
        appBar.setMinimumHeight(dp(56));
        Button back = button("‹", false);
        back.setTextSize(30);
        back.setContentDescription("返回阅读");
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setOnClickListener(v -> finish());
        appBar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView toolbarTitle = text("校园连接", 20, INK);
        toolbarTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        toolbarTitle.setPadding(dp(8), 0, 0, 0);
        appBar.addView(toolbarTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(appBar);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout page = column();
        page.setPadding(dp(20), dp(24), dp(20), dp(24));
        scroll.addView(page);
        TextView title = text("校园访问", 22, INK);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        page.addView(title);
        TextView description = text("使用企业微信校园网应用中的动态密码建立校外访问通道。完成后自动返回门户登录；门户密码与 VPN 动态密码分别使用。", 14, MUTED);
        description.setLineSpacing(dp(3), 1);
        page.addView(description, spaced(8));

        LinearLayout credentials = card();
        page.addView(credentials, spaced(24));
        account = new EditText(this);
        account.setId(View.generateViewId());
        account.setHint("请输入学工号");
        account.setSingleLine(true);
        // The visible-password variation shows the account in clear text while keyboards treat it
        // as password-like input rather than dictionary text.
        account.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        styleInput(account);
        // 重建时不恢复输入内容。
        account.setSaveEnabled(false);
        TextView accountLabel = text("学工号", 14, INK);
        accountLabel.setLabelFor(account.getId());
        credentials.addView(accountLabel);
        credentials.addView(account, spaced(8));
        // Prefill order: a ready session shows its own profile id; otherwise the portalAccount
        // extra wins when present, falling back to the stored profile id.
        account.setText(auth.isAccessReady()
                ? auth.getProfileId()
                : getIntent().getStringExtra("portalAccount") != null
                ? getIntent().getStringExtra("portalAccount")
                : auth.getProfileId());
        password = new EditText(this);
        password.setId(View.generateViewId());
        password.setHint("请输入六位动态密码");
        password.setSingleLine(true);
        // Number class with the password variation gives a numeric keypad and masks the digits.
        password.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        styleInput(password);
        // 重建时不恢复动态密码。
        password.setSaveEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) password.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        TextView passwordLabel = text("六位动态密码", 14, INK);
        passwordLabel.setLabelFor(password.getId());
        credentials.addView(passwordLabel, spaced(20));
        credentials.addView(password, spaced(8));
        TextView help = text("在校园认证服务中获取动态密码，手动输入。", 13, MUTED);
        help.setLineSpacing(dp(2), 1);
        credentials.addView(help, spaced(10));
        login = button("连接校园网", true);
        credentials.addView(login, spaced(20));

        LinearLayout statusPanel = card();
        page.addView(statusPanel, spaced(16));
        LinearLayout statusHeader = new LinearLayout(this);
        statusHeader.setOrientation(LinearLayout.HORIZONTAL);
        statusHeader.setGravity(Gravity.CENTER_VERTICAL);
        TextView statusTitle = text("校园通道状态", 15, INK);
        statusTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        statusHeader.addView(statusTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        stateBadge = text("未连接", 12, BLUE);
        stateBadge.setPadding(dp(10), dp(4), dp(10), dp(4));
        stateBadge.setBackground(shape(0xFFEDF3FF, 0, 20));
        statusHeader.addView(stateBadge);
        statusPanel.addView(statusHeader);
        status = text("尚未连接校园网", 14, MUTED);
        status.setTextIsSelectable(true);
        status.setLineSpacing(dp(3), 1);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        statusPanel.addView(status, spaced(10));
        TextView profile = text("使用本地配置的校园访问入口", 12, MUTED);
        statusPanel.addView(profile, spaced(12));

        challengeBox = card();
        challengeBox.setVisibility(View.GONE);
        page.addView(challengeBox, spaced(16));

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        page.addView(actions, spaced(20));
        cancel = button("取消认证", false);
        disconnect = button("断开连接", false);
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        cancelLp.rightMargin = dp(6);
        actions.addView(cancel, cancelLp);
        LinearLayout.LayoutParams disconnectLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        disconnectLp.leftMargin = dp(6);
        actions.addView(disconnect, disconnectLp);

        returnToReader = button("返回阅读", false);
        returnToReader.setTextColor(BLUE);
        returnToReader.setBackgroundColor(Color.TRANSPARENT);
        page.addView(returnToReader, spaced(8));
        TextView readerHint = text("暂不连接也可以返回阅读，查看已缓存的通知。", 13, MUTED);
        readerHint.setGravity(Gravity.CENTER);
        page.addView(readerHint, spaced(4));
        // With access ready this reports success through finishConnected; otherwise it finishes
        // without setting a result, so a caller receives the default RESULT_CANCELED.
        returnToReader.setOnClickListener(v -> { if (auth.isAccessReady()) finishConnected(); else finish(); });

        // The code is read and the field cleared before login is called, so the dynamic password
        // leaves the screen even if login throws. A RuntimeException becomes a status message
        // chosen by whether configuration still exists.
        login.setOnClickListener(v -> {
            String code = password.getText().toString();
            password.setText("");
            autoReturnAfterConnect = true;
            try { auth.login(account.getText().toString(), code); }
            catch (RuntimeException error) {
                status.setText(CampusConfiguration.isConfigured()
                        ? "未能开始认证，请检查账号、动态密码和连接状态后重试。"
                        : "请先完成校园配置，或关闭应用后重新打开。");
            }
        });
        // Cancel and disconnect clear the challenge card at once instead of waiting for the next
        // onState.
        cancel.setOnClickListener(v -> { auth.cancel(); challengeBox.removeAllViews(); challengeBox.setVisibility(View.GONE); });
        disconnect.setOnClickListener(v -> { auth.disconnect(); challengeBox.removeAllViews(); challengeBox.setVisibility(View.GONE); });
        setContentView(root);
        // 尚未同意时先征得连接同意，同意后尝试恢复会话。
        if (!CampusConfiguration.hasConsent()) {
            new AlertDialog.Builder(this)
                    .setTitle("校外 VPN 连接")
                    .setMessage("直连暂不可用时，通过学校 aTrust 连接服务访问门户。连接服务由第三方 SDK 提供，可能处理设备与网络信息；校园动态密码不保存在本机。是否启用？")
                    .setPositiveButton("同意并继续", (dialog, which) -> {
                        CampusConfiguration.acceptConnectionConsent(this);
                        auth.restoreSessionIfPossible();
                    })
                    .setNegativeButton("暂不连接", (dialog, which) -> finish())
                    .setOnCancelListener(dialog -> finish())
                    .show();
        }
    }

    /**
     * Listener callbacks reach this activity only between onResume and onPause.
     */
    @Override protected void onResume() { super.onResume(); if (auth != null) auth.setListener(this); }
    /**
     * The listener is removed before super.onPause so no callback touches views of a paused
     * screen.
     */
    @Override protected void onPause() { if (auth != null) auth.removeListener(this); super.onPause(); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CONFIGURATION) return;
        if (resultCode == RESULT_OK) {
            // recreate runs onCreate again, which now finds configuration present and builds the
            // full screen.
            recreate();
        } else if (resultCode == RESULT_FIRST_USER) {
            // 配置页以此结果返回时退出应用。
            finishAffinity();
            // finishAffinity closes the task's activities first, and the process is killed 200 ms
            // later on the main looper, giving the finishes time to be dispatched.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> android.os.Process.killProcess(android.os.Process.myPid()), 200);
        } else {
            // Any other result, such as RESULT_CANCELED from the back button, simply closes this
            // screen.
            finish();
        }
    }

    /**
     * Status text joins the controller's detail with the connection status detail, computed with
     * portal state UNKNOWN, and adds an error-code line only when result is non-zero; with result
     * 0 it shows two lines.
     */
    @Override public void onState(CampusAuthController.State state, long result, String detail) {
        CampusConnectionStatus connection = auth.connectionStatus(
                CampusConnectionStatus.PortalState.UNKNOWN);
        status.setText(detail + "\n" + connection.detail
                + (result == 0 ? "" : "\n错误码：" + result));
        // Example: CHALLENGE_REQUIRED counts as busy, so login and both inputs are disabled while
        // cancel is enabled; in ACCESS_READY all three stay disabled and cancel is too.
        boolean busy = state == CampusAuthController.State.RESTORING
                || state == CampusAuthController.State.AUTHENTICATING
                || state == CampusAuthController.State.CHALLENGE_REQUIRED
                || state == CampusAuthController.State.STARTING_TUNNEL;
        boolean ready = state == CampusAuthController.State.ACCESS_READY;
        login.setEnabled(!busy && !ready);
        account.setEnabled(!busy && !ready);
        password.setEnabled(!busy && !ready);
        login.setAlpha(login.isEnabled() ? 1f : 0.5f);
        cancel.setEnabled(busy);
        cancel.setAlpha(busy ? 1f : 0.4f);
        // 空闲时保持禁用。
        disconnect.setEnabled(state != CampusAuthController.State.IDLE);
        disconnect.setAlpha(disconnect.isEnabled() ? 1f : 0.4f);
        returnToReader.setEnabled(true);
        stateBadge.setText(badgeText(state));
        // Leaving CHALLENGE_REQUIRED clears the card, so a prompt from an earlier step never
        // lingers.
        if (state != CampusAuthController.State.CHALLENGE_REQUIRED) { challengeBox.removeAllViews(); challengeBox.setVisibility(View.GONE); }
        // Auto return happens only after a login tap or when the screen opened without a ready
        // session and without manageConnection.
        if (ready && autoReturnAfterConnect) finishConnected();
    }

    /**
     * Sets RESULT_OK with the profile id. getCallingActivity is null when the screen was started
     * without expecting a result; the reader is then launched by class name, and only if it
     * resolves, so a missing reader just skips the launch before finish.
     */
    private void finishConnected() {
        if (completing) return;
        completing = true;
        setResult(RESULT_OK, new Intent().putExtra("profileId", auth.getProfileId()));
        if (getCallingActivity() == null) {
            Intent reader = new Intent().setClassName(
                    getPackageName(), "org.zenrilix.reader.ReaderActivity");
            if (reader.resolveActivity(getPackageManager()) != null) startActivity(reader);
        }
        finish();
    }

    /**
     * Rebuilds the card from scratch on each call. A null type, more than one next service, an
     * unhandled type or an unusable image each leave only the prompt and return, so no submit
     * button appears for those steps.
     */
    @Override
    public void onChallenge(SFAuthType type, SFBaseMessage message) {
        challengeBox.removeAllViews();
        challengeBox.setVisibility(View.VISIBLE);
        TextView prompt = text("", 15, INK);
        prompt.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        challengeBox.addView(prompt);
        if (type == null) {
            prompt.setText("学校返回了未知认证步骤，请取消后重试。");
            return;
        }
        // A list of more than one next service would need a chooser, which is not built here.
        if (message != null && message.mNextServiceList != null
                && message.mNextServiceList.size() > 1) {
            prompt.setText("学校提供了多个验证方式，当前版本还需要适配选择界面。"
                    + "认证尚未完成，可取消后重试。");
            return;
        }
        EditText code = null;
        switch (type) {
            case AUTH_TYPE_TOKEN:
            case AUTH_TYPE_TOKEN_TOTP:
            case AUTH_TYPE_TOKEN_HTTPS:
            case AUTH_TYPE_TOKEN_RADIUS:
                // 令牌类步骤由用户手动输入动态口令。
                code = new EditText(this);
                prompt.setText("请输入此验证步骤要求的动态口令");
                break;
            case AUTH_TYPE_SMS:
                code = new EditText(this);
                prompt.setText("请输入学校发送的短信验证码");
                break;
            case AUTH_TYPE_RADIUS:
                code = new EditText(this);
                prompt.setText("请输入学校要求的认证答案");
                break;
            // The picture path needs an SFRandCodeMessage whose image bytes are non-empty and
            // decodable; each failure sets its own prompt and returns before any input is added.
            case AUTH_TYPE_RAND:
                prompt.setText("请输入图形验证码");
                if (!(message instanceof SFRandCodeMessage)) {
                    prompt.setText("当前图形验证不是SDK返回的图片验证码，需要进一步适配；认证未完成。");
                    return;
                }
                byte[] image = ((SFRandCodeMessage)message).getImageBytes();
                if (image == null || image.length == 0) {
                    prompt.setText("未取得验证码图片，请取消后重试。");
                    return;
                }
                // decodeByteArray returns null when the bytes are not a supported image, which the
                // next check turns into a prompt.
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                if (bitmap == null) {
                    prompt.setText("验证码图片无法读取，请取消后重试。");
                    return;
                }
                ImageView captcha = new ImageView(this);
                captcha.setContentDescription("学校图形验证码");
                captcha.setImageBitmap(bitmap);
                captcha.setAdjustViewBounds(true);
                captcha.setMaxHeight(dp(160));
                // The image is added before the input, so it sits above the answer field.
                challengeBox.addView(captcha, spaced(12));
                code = new EditText(this);
                break;
            default:
                prompt.setText("还需要完成学校的认证步骤：" + type.name()
                        + "。当前界面尚未适配，认证未完成；请取消后重试。");
                return;
        }
        // code is non-null here because every case that reaches break has created an EditText; the
        // final copy lets the submit lambda use it.
        final EditText input = code;
        input.setId(View.generateViewId());
        input.setSingleLine(true);
        input.setHint("请输入验证内容");
        input.setSaveEnabled(false);
        // The masked text type is set for every step, including SMS codes, so the answer never
        // shows in clear text.
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        styleInput(input);
        prompt.setLabelFor(input.getId());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        challengeBox.addView(input, spaced(12));
        Button submit = button("提交验证", true);
        challengeBox.addView(submit, spaced(12));
        // The field is cleared before submitCode, so the entered answer leaves the screen even
        // when submission throws.
        submit.setOnClickListener(v -> {
            String entered = input.getText().toString();
            input.setText("");
            try { auth.submitCode(entered); }
            catch (RuntimeException error) {
                status.setText("未能提交验证，请检查验证码或取消后重试。");
            }
        });
    }

    /**
     * Converts dp to pixels by scaling with the display density; at density 2.75, dp(18) is 49.5,
     * rounded to 50.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Cards are white, padded by 18 dp on every side, with a 1 dp border and rounded corners.
     */
    private LinearLayout card() { LinearLayout l = column(); l.setPadding(dp(18), dp(18), dp(18), dp(18)); l.setBackground(shape(Color.WHITE, 0xFFE5E8EE, 14)); return l; }
    /**
     * A stroke of 0 means no border, which the state badge and filled buttons rely on.
     */
    private GradientDrawable shape(int fill, int stroke, int radius) { GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(radius)); if (stroke != 0) g.setStroke(dp(1), stroke); return g; }
    private TextView text(String value, int sp, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); return view; }
    /**
     * Full width, wrap-content height, with the given top margin in dp separating stacked views.
     */
    private LinearLayout.LayoutParams spaced(int top) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.topMargin = dp(top); return p; }
    /**
     * Shared by the account, password and challenge fields so they keep the same height, padding
     * and bordered background.
     */
    private void styleInput(EditText input) {
        input.setTextSize(16);
        input.setTextColor(INK);
        input.setHintTextColor(0xFF8B93A1);
        input.setMinHeight(dp(56));
        input.setPadding(dp(14), dp(12), dp(14), dp(12));
        input.setBackground(shape(BACKGROUND, 0xFFDCE1E9, 10));
    }
    /**
     * Any state not listed, including IDLE, shows the not-connected badge.
     */
    private String badgeText(CampusAuthController.State state) {
        if (state == CampusAuthController.State.ACCESS_READY) return "通道已连接";
        if (state == CampusAuthController.State.CHALLENGE_REQUIRED) return "待验证";
        if (state == CampusAuthController.State.AUTHENTICATING) return "认证中";
        if (state == CampusAuthController.State.RESTORING) return "恢复中";
        if (state == CampusAuthController.State.STARTING_TUNNEL) return "连接中";
        return "未连接";
    }
    /**
     * Filled buttons are blue with bold white text, no border and a 52 dp minimum height; outlined
     * ones are white with a border, normal weight and a 48 dp minimum.
     */
    private Button button(String title, boolean filled) {
        Button b = new Button(this); b.setText(title); b.setAllCaps(false); b.setTextSize(15); b.setTextColor(filled ? Color.WHITE : INK); b.setTypeface(Typeface.DEFAULT, filled ? Typeface.BOLD : Typeface.NORMAL); b.setMinHeight(dp(filled ? 52 : 48)); b.setPadding(dp(12), dp(10), dp(12), dp(10)); b.setBackground(shape(filled ? BLUE : Color.WHITE, filled ? 0 : 0xFFDCE1E9, 10)); return b;
    }
}
