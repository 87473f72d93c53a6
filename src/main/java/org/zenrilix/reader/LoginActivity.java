/*
 * Drives portal sign-in for the reader. It reads an account and password, resolves the account to
 * a profile, then on one background thread probes whether the portal is reachable directly or over
 * VPN and whether an existing session already parses as a notice list. A verified session goes
 * straight to ReaderActivity. Otherwise it launches PortalLoginActivity with pending or stored
 * credentials, or CampusAuthActivity for VPN, and continues in onActivityResult. Pending
 * credentials live only in fields, expire three minutes after entry and are cleared on most exits,
 * while a generation counter and the closed flag discard results from superseded or destroyed
 * probes.
 */
package org.zenrilix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.zenrilix.auth.CampusAccount;
import org.zenrilix.auth.CampusApplication;
import org.zenrilix.auth.CampusAuthActivity;
import org.zenrilix.portal.CampusPortalParser;

public final class LoginActivity extends Activity {
    public static final String EXTRA_MANAGE = "login_manage";
    /**
     * Request codes that let onActivityResult tell the portal login result from the VPN result.
     */
    private static final int PORTAL = 91;
    private static final int VPN = 92;

    /**
     * A single thread runs probes one after another, and onDestroy stops it with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private EditText account, password;
    private CheckBox remember;
    private Button login;
    private TextView status;
    /**
     * busy blocks a second begin while a probe or account selection runs. attempted limits
     * automatic login to one try. waitingVpn keeps pending values across onStop while the VPN
     * screen is in front. vpnFallbackTried allows one VPN fallback per begin.
     */
    private boolean manage, attempted, busy, waitingVpn, vpnFallbackTried;
    /** Also read by the worker's cancellation check, with generation. */
    private volatile boolean closed;
    /**
     * Incremented by every probe, enterReader and onDestroy, so a probe whose captured value no
     * longer matches drops its result.
     */
    private volatile int generation;
    /**
     * Held between begin and the portal launch; the password field is emptied once its text is
     * copied here.
     */
    private String pendingAccount, pendingPassword;
    private boolean pendingRemember;
    /**
     * elapsedRealtime deadline after which openPortal drops the pending password.
     */
    private long pendingExpires;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps this password screen out of screenshots and the recent-apps thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // In manage mode onResume never starts automatic login.
        manage = getIntent().getBooleanExtra(EXTRA_MANAGE, false);
        build();
    }

    private void build() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(dp(28), dp(40), dp(28), dp(32));
        root.setBackgroundColor(Color.WHITE);
        scroll.addView(root);
        setContentView(scroll);

        TextView title = text("北邮人信息", 32);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        root.addView(title);
        TextView sub = text("登录信息门户，发现与你有关的校园消息", 15);
        sub.setTextColor(0xff56616f);
        add(root, sub, 12);

        account = new EditText(this);
        account.setHint("学工号");
        account.setSingleLine(true);
        // With saving disabled, typed values are not restored into the fields from saved instance
        // state.
        account.setSaveEnabled(false);
        account.setText(PortalAccess.account(this));
        add(root, account, 36);

        password = new EditText(this);
        password.setHint("信息门户密码");
        password.setSingleLine(true);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setSaveEnabled(false);
        add(root, password, 12);
        // The autofill opt-out call exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            account.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            password.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        remember = new CheckBox(this);
        remember.setChecked(true);
        remember.setText("保存密码并自动登录，仅加密保存在本机");
        remember.setTextSize(13);
        add(root, remember, 12);

        login = new Button(this);
        login.setText("登录");
        login.setAllCaps(false);
        login.setTextColor(Color.WHITE);
        login.setMinHeight(dp(52));
        GradientDrawable button = new GradientDrawable();
        button.setColor(0xff245bc4);
        button.setCornerRadius(dp(12));
        login.setBackground(button);
        add(root, login, 24);
        login.setOnClickListener(view -> begin(false));

        status = text("优先直连门户，校外按需连接 VPN", 14);
        status.setTextColor(0xff56616f);
        // The polite live region lets accessibility services announce each status change.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(root, status, 16);

        Button cached = new Button(this);
        cached.setText("阅读本机缓存");
        cached.setAllCaps(false);
        cached.setTextColor(0xff245bc4);
        add(root, cached, 12);
        cached.setOnClickListener(view -> {
            // Without a stored account there is no profile to read cached data from, so the reader
            // is not opened.
            if (PortalAccess.account(this).isEmpty()) {
                status.setText("尚无门户账号缓存，请先完成首次登录。");
                return;
            }
            clearPending();
            enterReader();
        });

        Button vpn = new Button(this);
        vpn.setText("校外 VPN / 连接设置");
        vpn.setAllCaps(false);
        vpn.setTextColor(0xff56616f);
        add(root, vpn, 4);
        vpn.setOnClickListener(view -> {
            // Uses the stored account rather than the text field, and sets waitingVpn so onStop
            // keeps the pending account until the VPN result.
            clearPending();
            pendingAccount = PortalAccess.account(this);
            waitingVpn = true;
            startVpn();
        });

        Button about = new Button(this);
        about.setText("本机数据与登录说明");
        about.setAllCaps(false);
        about.setTextSize(12);
        add(root, about, 16);
        about.setOnClickListener(view -> new AlertDialog.Builder(this)
                .setTitle("登录与本机数据")
                .setMessage("门户密码仅提交到学校 HTTPS 统一认证页面。保存的密码由 Android 密钥库加密；动态密码不保存。直连不启用 VPN SDK，校外连接时再征求服务同意。学校门户回跳和部分通知地址使用 HTTP，正文与相应会话不具备端到端 HTTPS 保护。AI 与问卷功能另行设置。可在设置中删除本机保存的凭据。")
                .setPositiveButton("知道了", null).show());
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs once per activity instance, not on every resume, and only when an account is
        // already stored.
        if (!attempted && !manage) {
            attempted = true;
            if (!PortalAccess.account(this).isEmpty()) begin(true);
        }
    }

    private void begin(boolean automatic) {
        if (busy || closed) return;
        // Reset so each new attempt may fall back to VPN once.
        vpnFallbackTried = false;
        String secret = password.getText().toString();
        final String resolved;
        try {
            // profileId may throw for an invalid entry or return empty for a blank one; both cases
            // stop before any state changes.
            resolved = CampusAccount.profileId(account.getText().toString());
        } catch (IllegalArgumentException invalid) {
            account.setError("请输入有效学工号");
            return;
        }
        if (resolved.isEmpty()) {
            account.setError("请输入学工号");
            return;
        }
        // A manual login with an empty password goes on only if a saved password exists for this
        // profile; a failing store counts as none.
        if (!automatic && secret.isEmpty()) {
            try {
                if (new PortalCredentialStore(this, MediaSafety.readerProfile(resolved))
                        .load(PortalAccess.loginUrl(), resolved) == null) {
                    password.setError("请输入信息门户密码");
                    return;
                }
            } catch (Exception unavailable) {
                password.setError("请输入信息门户密码");
                return;
            }
        }
        pendingAccount = resolved;
        pendingPassword = secret;
        pendingRemember = remember.isChecked();
        // 3 * 60_000L is 180000 ms: entered at elapsedRealtime 1000000, the password expires after
        // 1180000.
        pendingExpires = SystemClock.elapsedRealtime() + 3 * 60_000L;
        password.setText("");
        attempted = true;
        try {
            busy = true;
            login.setEnabled(false);
            status.setText("正在检查门户账号…");
            // The probe starts from the callback only if the activity is still alive; an invalid
            // account thrown here undoes busy and the pending values.
            PortalAccess.selectAccount(this, resolved, () -> {
                if (!closed) probe(automatic);
            });
        } catch (IllegalArgumentException invalid) {
            busy = false;
            login.setEnabled(true);
            account.setError("请输入有效学工号");
            clearPending();
        }
    }

    private void probe(boolean automatic) {
        busy = true;
        login.setEnabled(false);
        status.setText("正在检查门户直连…");
        // Captured so a later probe, enterReader or onDestroy marks this run stale.
        final int current = ++generation;
        worker.execute(() -> {
            PortalAccess.Route route = PortalAccess.probe(this);
            String expectedProfile = PortalAccess.currentProfile(this);
            boolean verified = false;
            final boolean probingVerified;
            if (route == PortalAccess.Route.DIRECT || route == PortalAccess.Route.VPN) {
                // The profile "local" is never checked over the network, so it always continues to
                // the route handling below.
                if (!expectedProfile.equals("local")) {
                    try {
                        String url = PortalAccess.noticeListUrl();
                        BooleanSupplier cancelled = () -> closed || generation != current;
                        // The body is capped at 5 * 1024 * 1024 = 5242880 bytes, and the cancelled
                        // supplier lets a stale probe stop early.
                        ReaderHttp.Response response = ReaderHttp.get(
                                url, 5 * 1024 * 1024, true, cancelled);
                        // Verify the session by parsing the notice list with the portal parser.
                        new CampusPortalParser().parseList(
                                response.url, response.status, response.text());
                        verified = true;
                    } catch (Exception notAuthenticated) {
                        // Any failure to fetch or parse counts as not signed in.
                        verified = false;
                    }
                }
            }
            probingVerified = verified;
            // UI work returns to the main thread and first checks the probe is still current.
            runOnUiThread(() -> {
                if (closed || current != generation) return;
                busy = false;
                login.setEnabled(true);
                if (probingVerified) {
                    // Records the session for the profile read when the probe began.
                    new ReaderPreferences(this).markPortalSession(expectedProfile);
                    clearPending();
                    enterReader();
                    return;
                }
                // Reachable but not signed in leads to the portal login page.
                if (route == PortalAccess.Route.DIRECT || route == PortalAccess.Route.VPN) {
                    openPortal(automatic);
                } else if (route == PortalAccess.Route.UNAVAILABLE && !PortalAccess.hasNetwork(this)) {
                    clearPending();
                    status.setText("网络不可用，可阅读缓存并在联网后重试。");
                } else if (route == PortalAccess.Route.UNAVAILABLE && !vpnFallbackTried) {
                    status.setText("直连不可用，正在打开校外 VPN 连接…");
                    waitingVpn = true;
                    startVpn();
                } else {
                    clearPending();
                    status.setText(PortalAccess.problem() + "。可稍后重试或阅读缓存。");
                }
            });
        });
    }

    private void openPortal(boolean automatic) {
        // A password older than the deadline is dropped, so after a long VPN detour the login page
        // opens with nothing queued.
        if (SystemClock.elapsedRealtime() > pendingExpires) pendingPassword = null;
        String profile = PortalAccess.currentProfile(this);
        if (pendingPassword != null && !pendingPassword.isEmpty()) {
            // Credentials reach the login page through PortalLoginLaunch keyed by profile; the
            // intent below carries only the profile and a flag.
            PortalLoginLaunch.put(
                    profile, pendingAccount, pendingPassword, pendingRemember);
        }
        boolean hasSubmission = pendingPassword != null && !pendingPassword.isEmpty();
        // A manual attempt with no typed password loads a saved one when auto-restore is on and
        // the coordinator allows it; load errors are ignored.
        if (!hasSubmission && !automatic && new ReaderPreferences(this).isPortalAutoRestoreEnabled()
                && PortalSessionCoordinator.shouldAttempt(this, profile)) {
            try {
                PortalCredentialStore.Credentials saved = new PortalCredentialStore(
                        this, profile).load(PortalAccess.loginUrl(), PortalAccess.account(this));
                if (saved != null) {
                    PortalLoginLaunch.put(profile, saved.account, saved.password, true);
                    hasSubmission = true;
                }
            } catch (Exception ignored) {
            }
        }
        // From here on the password is held only by PortalLoginLaunch, not by this activity.
        clearPending();
        // An automatic attempt with nothing queued goes on only if saved credentials exist;
        // otherwise the user is asked for a password.
        if (automatic && !hasSubmission) {
            try {
                if (new PortalCredentialStore(this, profile).load(
                        PortalAccess.loginUrl(), PortalAccess.account(this)) == null) {
                    status.setText("门户需要登录，请输入密码。");
                    return;
                }
            } catch (Exception unavailable) {
                status.setText("请重新输入门户密码。");
                return;
            }
        }
        startActivityForResult(new Intent(this, PortalLoginActivity.class)
                .putExtra("portal_profile", profile)
                .putExtra("portal_automatic", automatic && !hasSubmission), PORTAL);
    }

    private void startVpn() {
        if (closed) return;
        // Set before launch so later failures in the same attempt do not start VPN again.
        vpnFallbackTried = true;
        startActivityForResult(new Intent(this, CampusAuthActivity.class)
                .putExtra("portalAccount", pendingAccount != null ? pendingAccount
                        : PortalAccess.account(this)), VPN);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PORTAL) {
            if (result == RESULT_OK) {
                // Launch credentials are cleared both on success and on a plain failure, so they
                // never outlive the login page.
                PortalLoginLaunch.clear();
                enterReader();
            } else if (data != null
                    && data.getBooleanExtra("portal_network_failed", false)
                    && !vpnFallbackTried) {
                PortalAccess.invalidate();
                pendingAccount = PortalAccess.account(this);
                waitingVpn = true;
                status.setText("认证后门户直连失败，正在连接 VPN…");
                startVpn();
            } else {
                PortalLoginLaunch.clear();
                status.setText("门户登录尚未完成，可重新输入密码或阅读缓存。");
            }
        }
        if (request == VPN) {
            // The VPN screen has returned, so onStop may clear pending values again.
            waitingVpn = false;
            // A pending account re-probes as a manual attempt; an unexpired pending password is
            // then queued by openPortal. Without one the user must type credentials.
            if (result == RESULT_OK && CampusApplication.auth().isAccessReady()) {
                if (pendingAccount != null && !pendingAccount.isEmpty()) {
                    probe(false);
                } else {
                    account.setText(PortalAccess.account(this));
                    clearPending();
                    status.setText("VPN 通道已连接，请填写信息门户账号和密码。");
                }
            } else {
                clearPending();
                status.setText("VPN 尚未连接，可重试直连或阅读缓存。");
            }
        }
    }

    private void enterReader() {
        if (closed) return;
        // Bumped so any in-flight probe result is ignored once the reader starts.
        generation++;
        clearPending();
        startActivity(new Intent(this, ReaderActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    private void clearPending() {
        pendingPassword = null;
        pendingAccount = null;
    }

    @Override protected void onStop() {
        // Leaving the screen discards pending credentials, except while the VPN screen is expected
        // to return.
        if (!waitingVpn) clearPending();
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Both are set before shutdownNow, so a running probe sees cancellation through its
        // supplier and its UI callback returns early.
        closed = true;
        generation++;
        clearPending();
        worker.shutdownNow();
        super.onDestroy();
    }

    private int dp(int value) {
        // At density 2.75, dp(28) = round(77.0) = 77 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sp) {
        TextView result = new TextView(this);
        result.setText(value);
        result.setTextSize(sp);
        result.setTextColor(0xff19232d);
        return result;
    }

    private void add(LinearLayout parent, View child, int topDp) {
        // Each child fills the width, wraps its height and sits topDp below the previous one.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }
}
