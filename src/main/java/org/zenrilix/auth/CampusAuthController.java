/*
 * Runs campus account authentication and tunnel start through the SDK as a state machine on the
 * main thread. The only place `state` is assigned is `change`, which also notifies the single
 * listener. Public calls such as `login`, `submitCode`, `restoreSessionIfPossible`, `cancel` and
 * `disconnect` start SDK work. The SDK callbacks re-post onto the main handler, return early
 * unless `connectionAllowed`, and then advance the state. `synchronizeSdkState` reconciles the
 * cached state with the SDK's auth and tunnel status, and runs again after a short delay following
 * tunnel and logout events. Per-scope preferences keep `profile_id`, `user_stopped` and
 * `restore_allowed`, so a later start can restore the session.
 */
package org.zenrilix.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garsadex.sdk.SFUemSDK;
import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthStatus;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.base.SFLogoutListener;
import com.garsadex.sdk.base.SFLogoutType;
import com.garsadex.sdk.base.SFTunnelStatus;
import com.garsadex.sdk.base.SFTunnelStatusListener;

import java.util.HashMap;
import java.util.Map;

import org.zenrilix.config.CampusSite;

/**
 * Implements the three SDK listener interfaces itself; `ensureSdkReady` registers this instance
 * for all of them the first time it creates the SDK.
 */
public final class CampusAuthController
        implements SFAuthResultListener, SFTunnelStatusListener, SFLogoutListener {
    /**
     * How long a restore may stay in RESTORING or STARTING_TUNNEL before `restoreDeadline` checks
     * it once more and fails it.
     */
    private static final long RESTORE_TIMEOUT_MS = 30_000L;
    /**
     * Delay before `delayedSync` re-reads the SDK status after a tunnel or logout event, since
     * that status can lag behind the event.
     */
    private static final long STATE_RECHECK_DELAY_MS = 500L;

    /**
     * Only RESTORING and STARTING_TUNNEL keep the restore window open; `change` into any other
     * state cancels the pending restore deadline.
     */
    public enum State {
        IDLE, RESTORING, AUTHENTICATING, CHALLENGE_REQUIRED,
        STARTING_TUNNEL, ACCESS_READY, DISCONNECTED, FAILED
    }

    /**
     * Invoked on the main thread from `change`, `onAuthProgress` and `setListener`; `onChallenge`
     * is replayed to a newly set listener while a challenge is still pending.
     */
    public interface Listener {
        void onState(State state, long errorCode, String message);
        void onChallenge(SFAuthType type, SFBaseMessage message);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Listener listener;
    private SFUemSDK sdk;
    /**
     * Written only in `change`, which runs on the main thread; it is volatile so reads from any
     * thread, such as `getState`, see the latest value.
     */
    private volatile State state = State.IDLE;
    private long errorCode;
    private String stateMessage = "尚未连接校园网";
    /**
     * Scope id captured when the configuration is installed; it chooses the preference file, and a
     * mismatch with the current site scope means the configuration changed afterwards.
     */
    private String accountScope;
    /**
     * The pending challenge type, its message and the typed password live only between `login` and
     * the end of the challenge; `clearSecrets` drops all three together.
     */
    private SFAuthType pendingType;
    private SFBaseMessage pendingMessage;
    /**
     * Also acts as a marker: during a restore it stays null, which is how `onAuthProgress` tells
     * that no user is present to answer a challenge.
     */
    private String pendingPassword;
    private String sdkUsername;
    private volatile String profileId;
    /**
     * Set by `cancel`, `disconnect` and configuration changes; `login` resets it. While true, it
     * blocks restores, new tunnels and the live status.
     */
    private boolean userStopped;
    /**
     * Becomes true only after `onTunnelStarted` reports error code 0; it is one of the conditions
     * that `synchronizeSdkState` requires for a live connection.
     */
    private boolean successfulTunnelStart;
    private volatile boolean portalAuthenticationRequired;
    /**
     * True from `restoreSessionIfPossible` until `change` leaves RESTORING/STARTING_TUNNEL;
     * `restoreDeadline` acts only while it is set.
     */
    private boolean restoringSession;
    private volatile String diagnostics = "controller=IDLE sdkAuth=UNKNOWN sdkTunnel=UNKNOWN";
    /**
     * The last lines written to the log, kept so that repeated identical diagnostics or events are
     * logged only once.
     */
    private String lastLoggedDiagnostics = "";
    private String lastLoggedEvent = "";
    /**
     * A single shared instance, so `removeCallbacks` can cancel an earlier pending recheck before
     * posting a new one.
     */
    private final Runnable delayedSync = this::synchronizeSdkState;
    /**
     * Runs 30 s after a restore starts. It fails the restore only if it is still in progress and a
     * final sync does not show live access; otherwise it does nothing.
     */
    private final Runnable restoreDeadline = () -> {
        if (restoringSession && (state == State.RESTORING || state == State.STARTING_TUNNEL)
                && !synchronizeSdkState()) {
            clearSecrets();
            change(State.FAILED, -1,
                    "已有认证恢复超时，请重新输入动态密码；缓存继续保留");
        }
    };

    /**
     * Keeps the application context rather than the caller's shorter-lived one. Construction must
     * happen on the main thread, because `onConfigurationInstalled` requires it.
     */
    CampusAuthController(Context context) {
        this.context = context.getApplicationContext();
        onConfigurationInstalled();
    }

    /**
     * Binds this controller to the currently installed campus site and reloads
     * the stored profile and stop flag. Must run on the main thread before the
     * SDK has been initialized.
     */
    void onConfigurationInstalled() {
        requireMain();
        // Once the SDK has been set up with its listeners, the scope cannot be swapped inside this
        // process.
        if (sdk != null) {
            throw new IllegalStateException("修改校园配置后需要关闭应用");
        }
        accountScope = CampusSite.scopeId();
        String storedProfileId = accountPreferences().getString("profile_id", "");
        // The stored id is normalized again. A value that no longer parses becomes empty, which
        // disables both restore and the live status.
        try {
            profileId = CampusAccount.profileId(storedProfileId);
        } catch (IllegalArgumentException invalid) {
            profileId = "";
        }
        userStopped = accountPreferences().getBoolean("user_stopped", false);
        successfulTunnelStart = false;
        portalAuthenticationRequired = false;
        change(State.IDLE, 0, "尚未连接校园网");
    }

    private SharedPreferences accountPreferences() {
        return CampusConfiguration.accountPreferences(context, accountScope);
    }

    /**
     * Every SDK callback checks this first, so events arriving after a configuration change or a
     * consent withdrawal are ignored.
     */
    private boolean connectionAllowed() {
        return CampusConfiguration.isConfigured()
                && CampusConfiguration.hasConsent()
                && accountScope.equals(CampusSite.scopeId());
    }

    /**
     * Throws if connecting is not allowed or the scope changed since install. It creates and wires
     * the SDK only on the first successful call and returns at once afterwards.
     */
    private void ensureSdkReady() {
        CampusConfiguration.requireConnectionAllowed();
        if (!accountScope.equals(CampusSite.scopeId())) {
            throw new IllegalStateException("校园配置已更改，请重新打开应用");
        }
        if (sdk != null) {
            return;
        }
        CampusSdk.initialize(context);
        sdk = SFUemSDK.getInstance();
        sdk.setAuthResultListener(this);
        sdk.getSFTunnel().registerTunnelStatusListener(this);
        sdk.registerLogoutListener(this);
    }

    public State getState() { return state; }
    /**
     * Combines the cached state with the current configuration check, so a stale ACCESS_READY
     * reads as false.
     */
    public boolean isAccessReady() {
        return connectionAllowed() && state == State.ACCESS_READY;
    }
    public boolean isSdkInitialized() { return CampusSdk.wasInitializationAttempted(); }
    public boolean isRestartRequired() { return CampusConfiguration.requiresRestart(); }
    public String getProfileId() { return profileId; }
    public boolean isPortalAuthenticationRequired() { return portalAuthenticationRequired; }

    /** Derives the UI status from the controller state and the given portal state. */
    public CampusConnectionStatus connectionStatus(
            CampusConnectionStatus.PortalState portalState) {
        // A recorded portal requirement overrides the caller's state unless that state is CHECKING
        // or WAITING. For example, with the flag set, a caller state other than those two becomes
        // LOGIN_REQUIRED, while WAITING passes through unchanged.
        CampusConnectionStatus.PortalState effectivePortalState = portalAuthenticationRequired
                && portalState != CampusConnectionStatus.PortalState.CHECKING
                && portalState != CampusConnectionStatus.PortalState.WAITING
                ? CampusConnectionStatus.PortalState.LOGIN_REQUIRED : portalState;
        // ACCESS_READY is only shown while the connection is still allowed.
        State displayedState = state == State.ACCESS_READY && !isAccessReady()
                ? State.DISCONNECTED : state;
        return CampusConnectionStatus.describe(
                CampusConfiguration.isConfigured(), CampusConfiguration.requiresRestart(),
                displayedState.name(), effectivePortalState);
    }
    public String getDiagnostics() { return diagnostics; }

    /** Reconciles the controller state with the SDK's auth and tunnel status; returns whether access is live. */
    public boolean synchronizeSdkState() {
        // It returns false without touching state when no SDK exists or connecting is not allowed.
        requireMain();
        if (!connectionAllowed() || sdk == null) {
            return false;
        }
        try {
            SFAuthStatus sdkStatus = sdk.getAuthStatus();
            SFTunnelStatus tunnelStatus = sdk.getSFTunnel().getTunnelStatus();
            // Live requires all five conditions at once. For example, auth OK with the tunnel
            // ONLINE but `successfulTunnelStart` false still counts as not live.
            boolean live = !userStopped
                    && successfulTunnelStart
                    && !profileId.isEmpty()
                    && sdkStatus == SFAuthStatus.AuthStatusAuthOk
                    && tunnelStatus == SFTunnelStatus.ONLINE;
            // Reaching live clears any leftover password or challenge, because nothing remains to
            // submit.
            if (live && state != State.ACCESS_READY) {
                clearSecrets();
                change(State.ACCESS_READY, 0,
                        "校园通道已恢复；信息门户登录状态单独检查");
            } else if (!live && state == State.ACCESS_READY) {
                change(State.DISCONNECTED, 0,
                        "校园通道暂不可用，正在等待SDK恢复；缓存继续保留");
            } else if (!userStopped && successfulTunnelStart
                    && sdkStatus == SFAuthStatus.AuthStatusAuthOk
                    && tunnelStatus != SFTunnelStatus.ONLINE
                    && (state == State.DISCONNECTED || state == State.FAILED)
                    && !"认证仍有效，校园通道暂时离线，等待SDK重连；缓存继续保留"
                    .equals(stateMessage)) {
                change(State.DISCONNECTED, 0,
                        "认证仍有效，校园通道暂时离线，等待SDK重连；缓存继续保留");
            }
            recordDiagnostics(sdkStatus, tunnelStatus, 0);
            return live;
        } catch (RuntimeException error) {
            recordDiagnostics(null, null, -1);
            if (state == State.ACCESS_READY) {
                change(State.DISCONNECTED, -1,
                        "校园连接状态查询失败，请重试；缓存继续保留");
            }
            return false;
        }
    }

    /** Records that information-portal web authentication is currently required. */
    public void markPortalAuthenticationRequired() {
        requireMain();
        portalAuthenticationRequired = true;
    }

    /** Clears the portal authentication requirement. */
    public void clearPortalAuthenticationRequired() {
        requireMain();
        portalAuthenticationRequired = false;
    }

    public void setListener(Listener listener) {
        requireMain();
        // Refresh from the SDK before delivering the cached state.
        synchronizeSdkState();
        // The sync above notifies only the previous listener; the new one then receives exactly
        // one snapshot of the current state.
        this.listener = listener;
        if (listener != null) {
            listener.onState(state, errorCode, stateMessage);
            if (state == State.CHALLENGE_REQUIRED) listener.onChallenge(pendingType, pendingMessage);
        }
    }

    /**
     * Detaches only if the caller still owns the slot, so a stale screen cannot remove a listener
     * registered later.
     */
    public void removeListener(Listener expected) {
        requireMain();
        if (listener == expected) listener = null;
    }

    public void restoreSessionIfPossible() {
        requireMain();
        // A restore needs an IDLE state, a non-empty profile, no user stop, `restore_allowed` set
        // by an earlier confirmed tunnel, and an SDK ticket owned by this scope; otherwise it
        // silently does nothing.
        if (!connectionAllowed() || state != State.IDLE || userStopped || profileId.isEmpty()
                || !accountPreferences().getBoolean("restore_allowed", false)
                || !CampusConfiguration.ownsSdkTicket(context, accountScope)) return;
        try { ensureSdkReady(); } catch (RuntimeException error) { failLocally(error); return; }
        sdkUsername = CampusAccount.sdkUsername(profileId);
        restoringSession = true;
        change(State.RESTORING, 0, "正在检查已有校园认证");
        // Arms the timeout before any SDK call, so a call that never reports back still ends in a
        // decision.
        main.postDelayed(restoreDeadline, RESTORE_TIMEOUT_MS);
        try {
            // If the SDK already reports auth OK, the ticket step is skipped; otherwise a false
            // result from `startAutoTicket` returns to IDLE and asks for a new password.
            if (sdk.getAuthStatus() == SFAuthStatus.AuthStatusAuthOk || sdk.startAutoTicket()) {
                beginTunnel("正在恢复校园通道");
            } else {
                change(State.IDLE, 0, "已有认证无法恢复，请输入新的动态密码；缓存继续保留");
            }
        } catch (RuntimeException error) { failLocally(error); }
    }

    /**
     * Starts password authentication through the SDK with a six-digit dynamic
     * password.
     */
    public void login(String username, String dynamicPassword) {
        requireMain();
        // Usage errors are thrown to the caller and leave state unchanged. SDK call failures are
        // turned into the FAILED state instead.
        CampusConfiguration.requireConnectionAllowed();
        if (state == State.RESTORING || state == State.AUTHENTICATING
                || state == State.CHALLENGE_REQUIRED || state == State.STARTING_TUNNEL) {
            throw new IllegalStateException("认证尚未结束，请先取消");
        }
        if (state == State.ACCESS_READY) {
            throw new IllegalStateException("校园通道已建立，请先断开后切换账号");
        }
        // Normalization can throw for a bad account before anything has been modified.
        String normalizedProfileId = CampusAccount.profileId(username);
        // Exactly six ASCII digits are accepted: "012345" passes, while "12345" or "12345a"
        // throws.
        if (dynamicPassword == null || !dynamicPassword.matches("[0-9]{6}")) {
            throw new IllegalArgumentException("请输入六位动态密码");
        }
        ensureSdkReady();

        // Profile and flags are replaced only after the SDK is ready, so a failed setup keeps the
        // previous account.
        profileId = normalizedProfileId;
        userStopped = false;
        successfulTunnelStart = false;
        // Restore stays disallowed until `onTunnelStarted` confirms this account, so a
        // half-finished login is never restored.
        accountPreferences().edit().putBoolean("user_stopped", false)
                .putBoolean("restore_allowed", false).apply();
        sdkUsername = CampusAccount.sdkUsername(profileId);
        pendingPassword = dynamicPassword;
        clearChallenge();
        change(State.AUTHENTICATING, 0, "正在认证校园账号");
        try {
            sdk.startPasswordAuth(CampusSite.vpnUrl(), sdkUsername, dynamicPassword);
        } catch (RuntimeException error) { failLocally(error); }
    }

    public void submitCode(String code) {
        requireMain();
        CampusConfiguration.requireConnectionAllowed();
        // Only a challenge delivered by `onAuthProgress` can be answered; any other state throws
        // without changing anything.
        if (state != State.CHALLENGE_REQUIRED || pendingType == null) {
            throw new IllegalStateException("没有待完成的认证");
        }
        if (code == null || code.trim().isEmpty()) throw new IllegalArgumentException("验证码不能为空");
        Map<String, String> responses = new HashMap<>();
        // Maps the pending challenge type to the SDK form-field names; types not listed here throw
        // before any SDK call.
        switch (pendingType) {
            case AUTH_TYPE_SMS: responses.put("svpn_inputsms", code.trim()); break;
            case AUTH_TYPE_RADIUS: responses.put("svpn_inputradius", code.trim()); break;
            case AUTH_TYPE_TOKEN:
            case AUTH_TYPE_TOKEN_TOTP:
            case AUTH_TYPE_TOKEN_HTTPS:
            case AUTH_TYPE_TOKEN_RADIUS:
                responses.put("svpn_inputtoken", code.trim());
                break;
            // A random-code challenge resubmits the username and the stored dynamic password
            // together with the code, which is why `pendingPassword` is kept until the challenge
            // ends.
            case AUTH_TYPE_RAND:
                responses.put("svpn_name", sdkUsername);
                responses.put("svpn_password", pendingPassword);
                responses.put("svpn_rand_code", code.trim());
                break;
            default:
                throw new IllegalStateException("此认证需要专门界面：" + pendingType.name());
        }
        // This check runs after the field map is built but before any state change, so a rejection
        // keeps CHALLENGE_REQUIRED and the pending data.
        if (pendingMessage != null && pendingMessage.mNextServiceList != null
                && pendingMessage.mNextServiceList.size() > 1) {
            throw new IllegalStateException("服务端提供多个认证方式，需要先适配选择界面");
        }
        // The type is copied because a callback posted during the SDK call could change
        // `pendingType` before it is read.
        SFAuthType authType = pendingType;
        change(State.AUTHENTICATING, 0, "正在提交验证");
        try {
            sdk.doSecondaryAuth(authType, responses);
        } catch (RuntimeException error) { failLocally(error); }
    }

    public void cancel() {
        requireMain();
        // Only an auth or tunnel start in progress can be cancelled. Unlike `disconnect`, this
        // does not persist `user_stopped`.
        if (state == State.RESTORING || state == State.AUTHENTICATING
                || state == State.CHALLENGE_REQUIRED || state == State.STARTING_TUNNEL) {
            userStopped = true;
            successfulTunnelStart = false;
            change(State.IDLE, 0, "认证已取消");
            clearSecrets();
            if (sdk != null) {
                sdk.cancelAuth();
                sdk.getSFTunnel().stopTunnel();
            }
        }
    }

    public void disconnect() {
        requireMain();
        // The stop is persisted and the state is changed before the SDK calls, so callbacks that
        // arrive during logout see `userStopped` and back off.
        userStopped = true;
        successfulTunnelStart = false;
        accountPreferences().edit().putBoolean("restore_allowed", false)
                .putBoolean("user_stopped", true).apply();
        change(State.DISCONNECTED, 0, "已断开校园通道；缓存继续保留");
        clearSecrets();
        if (sdk == null) return;
        sdk.getSFTunnel().stopTunnel();
        sdk.logout();
    }

    /**
     * Cancels all SDK work and marks the session as stopped before the campus
     * configuration changes.
     */
    void stopForConfigurationChange() {
        requireMain();
        // `portalAuthenticationRequired` is forced on and the profile is emptied, so nothing from
        // the old scope can look live or be restored.
        userStopped = true;
        successfulTunnelStart = false;
        portalAuthenticationRequired = true;
        profileId = "";
        clearSecrets();
        main.removeCallbacks(delayedSync);
        main.removeCallbacks(restoreDeadline);
        // `commit` writes synchronously, so the stop flags are stored under the old scope before
        // the configuration switches.
        accountPreferences().edit().putBoolean("restore_allowed", false)
                .putBoolean("user_stopped", true).commit();
        change(State.DISCONNECTED, 0, "校园配置正在更新；缓存继续保留");
        if (sdk != null) {
            // Each SDK call has its own guard, so a failure in one still lets the others run.
            try {
                sdk.cancelAuth();
            } catch (RuntimeException ignored) {
            }
            try {
                sdk.getSFTunnel().stopTunnel();
            } catch (RuntimeException ignored) {
            }
            try {
                sdk.logout();
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override public void onAuthSuccess(SFBaseMessage message) {
        // The callback is re-posted to the main handler, which serializes it with the public
        // methods that require the main thread.
        main.post(() -> {
            if (!connectionAllowed()) return;
            logEvent("auth_success", message == null ? -1 : message.mErrCode);
            if (userStopped) return;
            // Auth returning after a drop: if the SDK already shows live access nothing more is
            // needed; otherwise the tunnel is started again for the stored profile.
            if ((state == State.FAILED || state == State.DISCONNECTED) && !profileId.isEmpty()) {
                if (synchronizeSdkState()) {
                    return;
                }
                beginTunnel("认证已恢复，正在检查校园通道");
                return;
            }
            if (state == State.RESTORING || state == State.AUTHENTICATING
                    || state == State.CHALLENGE_REQUIRED) {
                clearSecrets();
                beginTunnel("认证通过，正在建立校园通道");
            }
        });
    }

    @Override public void onAuthFailed(SFBaseMessage message) {
        main.post(() -> {
            if (!connectionAllowed()) return;
            logEvent("auth_failed", message == null ? -1 : message.mErrCode);
            // Failures are acted on only while work is in progress; in IDLE, ACCESS_READY or
            // DISCONNECTED they are only logged.
            if (state == State.RESTORING || state == State.AUTHENTICATING
                    || state == State.CHALLENGE_REQUIRED || state == State.STARTING_TUNNEL) {
                clearSecrets();
                change(State.FAILED, message == null ? -1 : message.mErrCode,
                        "认证失败，请检查账号和动态密码后重试");
            }
        });
    }

    @Override public void onAuthProgress(SFAuthType authType, SFBaseMessage message) {
        main.post(() -> {
            if (!connectionAllowed()) return;
            logEvent("auth_progress", message == null ? -1 : message.mErrCode);
            // During a restore no password is present and no user is waiting, so an extra
            // challenge ends the restore and cancels the SDK auth instead of prompting.
            if ((state == State.RESTORING || state == State.STARTING_TUNNEL)
                    && pendingPassword == null) {
                clearSecrets();
                change(State.FAILED, 0,
                        "已有认证需要额外验证，请重新输入动态密码；缓存继续保留");
                sdk.cancelAuth();
                return;
            }
            // Challenges that arrive in any other state are dropped, because no login is waiting
            // for them.
            if (state != State.AUTHENTICATING && state != State.CHALLENGE_REQUIRED) return;
            pendingType = authType;
            pendingMessage = message;
            change(State.CHALLENGE_REQUIRED, message == null ? 0 : message.mErrCode,
                    "请完成学校要求的下一步验证");
            if (listener != null) listener.onChallenge(authType, message);
        });
    }

    @Override public void onTunnelStarted(SFBaseMessage message) {
        main.post(() -> {
            if (!connectionAllowed()) return;
            logEvent("tunnel_started", message == null ? -1 : message.mErrCode);
            if (userStopped) return;
            // A missing message or a non-zero code counts as a failed start, unless the SDK
            // already reports the connection live; only a pending start is moved to FAILED.
            if (message == null || message.mErrCode != 0) {
                if (synchronizeSdkState()) return;
                if (state == State.STARTING_TUNNEL) {
                    change(State.FAILED, message == null ? -1 : message.mErrCode,
                            "校园通道启动失败，请检查网络后重试");
                }
                return;
            }
            // A confirmed start records ticket ownership and persists the profile and
            // `restore_allowed`, which `restoreSessionIfPossible` needs later.
            successfulTunnelStart = true;
            CampusConfiguration.recordSdkTicket(context, accountScope);
            accountPreferences().edit().putString("profile_id", profileId)
                    .putBoolean("restore_allowed", true).putBoolean("user_stopped", false).apply();
            // Check now and again after a short delay, as the tunnel status may not be final yet.
            synchronizeSdkState();
            scheduleStateRecheck();
        });
    }

    @Override public void onTunnelStoped() {
        main.post(() -> {
            if (!connectionAllowed()) return;
            logEvent("tunnel_stopped", 0);
            // A login in progress keeps its password and challenge; its own result decides the state.
            if (!synchronizeSdkState() && state != State.AUTHENTICATING && state != State.CHALLENGE_REQUIRED) {
                clearSecrets();
                change(State.DISCONNECTED, 0,
                        "校园通道已停止，等待连接恢复或重新认证；缓存继续保留");
            }
            scheduleStateRecheck();
        });
    }

    @Override public void onTunnelStatusChanged(SFTunnelStatus status) {
        main.post(() -> {
            if (!connectionAllowed()) return;
            // Each status change only triggers a resync; the status value itself is used only for
            // the log line.
            logEvent(status == null ? "tunnel_status_unknown" : "tunnel_status_" + status.name(), 0);
            synchronizeSdkState();
            scheduleStateRecheck();
        });
    }

    @Override public void onLogout(SFLogoutType type, SFBaseMessage message) {
        main.post(() -> {
            if (!connectionAllowed()) return;
            logEvent("logout", message == null ? -1 : message.mErrCode);
            // `userStopped` is left unchanged, so auth returning later can still start a tunnel,
            // but the cleared `restore_allowed` stops restores after a restart.
            successfulTunnelStart = false;
            accountPreferences().edit().putBoolean("restore_allowed", false).apply();
            clearSecrets();
            change(State.DISCONNECTED, message == null ? 0 : message.mErrCode,
                    "校园认证已结束，请重新认证；缓存继续保留");
            scheduleStateRecheck();
        });
    }

    private void change(State next, long code, String message) {
        if (next != State.RESTORING && next != State.STARTING_TUNNEL) {
            // Any state that is not part of an active restore completely closes
            // the cold-start recovery window.
            restoringSession = false;
            main.removeCallbacks(restoreDeadline);
        }
        state = next;
        errorCode = code;
        // A null message is stored as "", so the listener and the message comparison in
        // `synchronizeSdkState` never see null.
        stateMessage = message == null ? "" : message;
        if (listener != null) listener.onState(state, errorCode, stateMessage);
    }

    private void beginTunnel(String message) {
        // When a start is not permitted, the state is left as it was, neither STARTING_TUNNEL nor
        // FAILED.
        if (!connectionAllowed() || userStopped || sdk == null) return;
        change(State.STARTING_TUNNEL, 0, message);
        try {
            sdk.getSFTunnel().startTunnel();
        } catch (RuntimeException error) {
            failLocally(error);
        }
    }

    private void clearChallenge() {
        pendingType = null;
        pendingMessage = null;
    }

    private void scheduleStateRecheck() {
        // Bursts of events collapse into a single check about 500 ms after the last one.
        main.removeCallbacks(delayedSync);
        main.postDelayed(delayedSync, STATE_RECHECK_DELAY_MS);
    }

    private void recordDiagnostics(
            SFAuthStatus authStatus, SFTunnelStatus tunnelStatus, long queryErrorCode) {
        // Captures the controller state as it is after any change made during the sync, together
        // with the SDK values that were read.
        diagnostics = "controller=" + state.name()
                + " sdkAuth=" + (authStatus == null ? "UNKNOWN" : authStatus.name())
                + " sdkTunnel=" + (tunnelStatus == null ? "UNKNOWN" : tunnelStatus.name())
                + " startConfirmed=" + successfulTunnelStart
                + " userStopped=" + userStopped
                + " queryError=" + queryErrorCode;
        if (!diagnostics.equals(lastLoggedDiagnostics)) {
            lastLoggedDiagnostics = diagnostics;
            Log.i("CampusAuthState", diagnostics);
        }
    }

    private void logEvent(String eventName, long errorCode) {
        String event = "event=" + eventName + " controller=" + state.name()
                + " code=" + errorCode;
        // Only consecutive identical events are suppressed; an identical event after a different
        // one is logged again.
        if (event.equals(lastLoggedEvent)) return;
        lastLoggedEvent = event;
        Log.i("CampusAuthState", event);
    }

    private void clearSecrets() { pendingPassword = null; clearChallenge(); }

    /**
     * Exposes only the exception's class name, with code -1, and drops any pending secrets.
     */
    private void failLocally(RuntimeException error) {
        clearSecrets();
        change(State.FAILED, -1,
                "SDK调用失败：" + error.getClass().getSimpleName());
    }

    private static void requireMain() {
        // Every public entry point except the plain getters calls this, so the state fields are
        // touched only from the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Call from main thread");
        }
    }
}
