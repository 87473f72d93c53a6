// Stand-in for the SDK's native VPN core and gateway: decides logins from a local account file, keeps auth, online and tunnel state (no tunnel), and starts the SDK parts its core starts.
package com.garsadex.sdk;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;

import com.garsadex.atrust.networkmonitor.NetworkMonitor;
import com.garsadex.sdk.Internal.GarsadexCore;
import com.garsadex.sdk.Internal.GarsadexNative;
import com.garsadex.sdk.base.SFAuthDeviceMessage;
import com.garsadex.sdk.base.SFAuthMode;
import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthStatus;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.base.SFCommonHttpsRequestListener;
import com.garsadex.sdk.base.SFErrorCode;
import com.garsadex.sdk.base.SFGenericNotificationListener;
import com.garsadex.sdk.base.SFGetPswStrategyListener;
import com.garsadex.sdk.base.SFLineResultListener;
import com.garsadex.sdk.base.SFLogoutListener;
import com.garsadex.sdk.base.SFLogoutType;
import com.garsadex.sdk.base.SFOnlineResultListener;
import com.garsadex.sdk.base.SFOnlineState;
import com.garsadex.sdk.base.SFRandCodeMessage;
import com.garsadex.sdk.base.SFRegetRandCodeListener;
import com.garsadex.sdk.base.SFRegetSmsListener;
import com.garsadex.sdk.base.SFRescueDetectState;
import com.garsadex.sdk.base.SFResetPasswordListener;
import com.garsadex.sdk.base.SFSDKExtras;
import com.garsadex.sdk.base.SFSDKMode;
import com.garsadex.sdk.base.SFSDKOptions;
import com.garsadex.sdk.base.SFSDKType;
import com.garsadex.sdk.base.SFSdkInitCheckListener;
import com.garsadex.sdk.base.SFSetSpaConfigListener;
import com.garsadex.sdk.base.SFTrustDeviceListener;
import com.garsadex.sdk.base.SFTunnelControlListener;
import com.garsadex.sdk.base.SFTunnelExitListener;
import com.garsadex.sdk.base.SFTunnelStatus;
import com.garsadex.sdk.base.SFUploadLogListener;
import com.garsadex.sdk.base.authdevice.AuthDeviceInfo;
import com.garsadex.sdk.base.authdevice.SFApplyStatus;
import com.garsadex.sdk.base.interval.TunnelStatusListener;
import com.garsadex.sdk.base.receiver.SFCommonReceiverManager;
import com.garsadex.sdk.entry.SFLaunchEntry;
import com.garsadex.sdk.lifecyclemonitor.Foreground;
import com.garsadex.sdk.sandbox.Garsadex_d.PolicyParser;
import com.garsadex.sdk.sandbox.SandboxManager;
import com.garsadex.sdk.sso.SSOInfoManager;
import com.garsadex.sdk.sso.adapter.DefaultSsoDataProvider;
import com.garsadex.sdk.sso.constants.SsoConsts;
import com.garsadex.sdk.utils.SFLogN;
import com.garsadex.sdk.utils.SPUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SFSecuritySDK {

    /**
     * The setting (a system property) naming the gateway's account file: JSON
     * {"accounts":[{"id":..., "password":..., "rand_code":true|false, "terminal":{...}, "sso":{...}}, ...]}; a relative path is
     * read from the working directory.
     */
    public static final String ACCOUNTS_SETTING = "garsadex.core.accounts";
    private static final String DEFAULT_ACCOUNTS = "stubs/garsadex-core-accounts.json";
    private static final String TAG = "SFSecuritySDK";
    private static final String TICKET_KEY = "SP_CORE_TICKET";
    /** The sandbox policy with every part off: no session, or an account without a policy. */
    private static final String SANDBOX_POLICY_OFF = "{\"androidScreenIntercept\":{\"on-off\":\"off\"},"
            + "\"waterMark\":{\"on-off\":\"off\",\"settings\":{}},\"fileIsolation\":{\"settings\":{}},"
            + "\"shareIsolation\":{\"on-off\":\"off\",\"settings\":{}},\"clipboardIsolation\":{\"on-off\":\"off\",\"settings\":{}}}";

    private final AuthEntry mAuthEntry = new AuthEntry();
    private final LineEntry mLineEntry = new LineEntry();
    private final OnlineEntry mOnlineEntry = new OnlineEntry();
    private final TunnelEntry mTunnelEntry = new TunnelEntry();
    private final SFLaunchEntry mLaunchEntry = new SFLaunchEntry();
    private final SandboxEntry mSandboxEntry = new SandboxEntry();

    private Context mContext;
    private SFLineResultListener mLineListener;
    private SFAuthResultListener mAuthListener;
    private SFLogoutListener mLogoutListener;
    private SFOnlineResultListener mOnlineListener;
    private SFCommonHttpsRequestListener mCommonHttpsListener;

    private SFAuthStatus mAuthStatus = SFAuthStatus.AuthStatusNone;
    private SFOnlineState mOnlineState = SFOnlineState.ONLINE_STATE_OFFLINE;
    private SFTunnelStatus mTunnelStatus = SFTunnelStatus.OFFLINE;
    /** The logged-in account from the account file, or null. */
    private JSONObject mAccount;
    private String mSession = "";
    /** The account whose password passed, waiting for its rand code. */
    private JSONObject mPendingAccount;
    private String mRandCode;

    /** Loads the core: keeps the app context that the SDK parts reach through GarsadexCore. */
    public static void loadSDK(Context context, SFSDKMode mode, int flags, Map<SFSDKExtras, String> extras) {
        GarsadexCore.init(context);
    }

    public static String getSdkVersion() {
        return "standin-1";
    }

    public static String getSDKLogDir() {
        Context context = GarsadexCore.getContext();
        return context == null ? "" : new File(context.getFilesDir(), "sdk_log").getPath();
    }

    /** No SOCKS5 proxy runs in the stand-in. */
    public static long getSocks5ProxyPort() {
        return 0;
    }

    public static void enableDebugLog(boolean enabled) {
        // The stand-in's log has no debug level.
    }

    /** No logs are packed: returns no report id. */
    public static String packLog(String appName) {
        return "";
    }

    public static boolean isSpaSeedExist(String url) {
        return false;
    }

    public static void setSpaConfig(String spaConfigInJson, SFSetSpaConfigListener listener) {
    }

    public synchronized void initSDK(Context context, SFSDKType type, SFSDKMode mode, int flags,
                                     Map<SFSDKExtras, String> extras) {
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        SFLogN.info(TAG, "initSDK type: " + type + ", flags: " + flags);
        startPartsAtInit(mContext);
    }

    /**
     * The SDK parts that the core starts at SDK init. Each part adds its start call here.
     */
    private void startPartsAtInit(Context context) {
        GarsadexCore.init(context);
        Foreground.get().init((Application) context);
        GarsadexNative.load();
        SFCommonReceiverManager.getInstance().init(context);
        NetworkMonitor.getInstance().startMonitor(context);
        SandboxManager.getInstance().setEnableSandBox(true);
        SandboxManager.getInstance().initSandbox(context, "{\"hostAppPackageName\":\"" + context.getPackageName() + "\"}");
        SSOInfoManager.getInstance().init((Application) context, new DefaultSsoDataProvider());
    }

    /**
     * The SDK parts that the core hands a logged-in account's data to (after a login or a
     * restored ticket): each part reads its optional field of the account here.
     */
    private void startPartsAfterLogin(JSONObject account) {
        JSONObject sandboxPolicy = account.optJSONObject("sandbox_policy");
        mSandboxEntry.updatePolicy(sandboxPolicy != null ? sandboxPolicy.toString() : SANDBOX_POLICY_OFF);
        SSOInfoManager.getInstance().notifyOnSsoInfoUpdated();
        JSONObject sso = account.optJSONObject("sso");
        if (sso != null && sso.optBoolean("record")) {
            SSOInfoManager.getInstance().updateAppSsoMode(SsoConsts.AppSsoMode.MODE_RECORDING);
            SSOInfoManager.getInstance().requestRestartRecording();
        }
        SSOInfoManager.getInstance().checkToInstallWebViewHook();
    }

    /** The logged-in account's entry from the account file, or null. */
    public synchronized JSONObject getAccount() {
        return mAccount;
    }

    public synchronized void unInit() {
        cancel();
        mAuthStatus = SFAuthStatus.AuthStatusNone;
        mOnlineState = SFOnlineState.ONLINE_STATE_OFFLINE;
        mTunnelStatus = SFTunnelStatus.OFFLINE;
        mAccount = null;
    }

    /** Drops a pending auth or rand-code challenge. */
    public synchronized void cancel() {
        mPendingAccount = null;
        mRandCode = null;
    }

    /** Ends the session (stopping the tunnel first); a core that is not logged in has nothing to end. */
    public synchronized void logout() {
        if (mAuthStatus != SFAuthStatus.AuthStatusAuthOk) {
            return;
        }
        mTunnelEntry.stopTunnel();
        mAuthStatus = SFAuthStatus.AuthStatusNone;
        mOnlineState = SFOnlineState.ONLINE_STATE_OFFLINE;
        mAccount = null;
        mSession = "";
        SPUtil.put(TICKET_KEY, "");
        mSandboxEntry.updatePolicy(SANDBOX_POLICY_OFF);
        SSOInfoManager.getInstance().notifyOnAuthLogout();
        if (mLogoutListener != null) {
            mLogoutListener.onLogout(SFLogoutType.LOGOUT_BY_USER, new SFBaseMessage(0, "已注销", ""));
        }
    }

    public synchronized void registerLineResultListener(SFLineResultListener listener) {
        mLineListener = listener;
    }

    public synchronized void unRegisterLineResultListener(SFLineResultListener listener) {
        if (mLineListener == listener) {
            mLineListener = null;
        }
    }

    public synchronized void setAuthResultListener(SFAuthResultListener listener) {
        mAuthListener = listener;
    }

    public synchronized void setLogoutListener(SFLogoutListener listener) {
        mLogoutListener = listener;
    }

    public synchronized void setOnlineListener(SFOnlineResultListener listener) {
        mOnlineListener = listener;
    }

    public synchronized void setUploadLogListener(SFUploadLogListener listener) {
        // No logs are uploaded, so there is no result to report.
    }

    public synchronized void setCommonHttpsRequestListener(SFCommonHttpsRequestListener listener) {
        mCommonHttpsListener = listener;
    }

    public synchronized void setGenericNotificationListener(SFGenericNotificationListener listener) {
        // The stand-in gateway sends no notifications.
    }

    public synchronized void setTrustDeviceListener(SFTrustDeviceListener listener) {
        // Trust-terminal results reach the app through the auth listener's progress.
    }

    public synchronized void setOption(SFSDKOptions option, String value) {
        // No option changes how the stand-in works.
    }

    public synchronized void setWhiteAppList(String[] packageList, String[] signatureList) {
        // Without a tunnel there is no per-app routing to restrict.
    }

    public synchronized boolean setNetworkWhitelist(String whitelist) {
        // Without a tunnel there is no network to restrict; the list is taken.
        return true;
    }

    /**
     * Logs in again with the ticket a former login left (it names the account), so that a tunnel
     * can start; false when there is none or its account is gone from the account file.
     */
    public synchronized boolean startAutoTicket() {
        Object ticket = SPUtil.get(TICKET_KEY, "");
        JSONObject account = ticket instanceof String && !((String) ticket).isEmpty()
                ? findAccount((String) ticket) : null;
        if (account == null) {
            SPUtil.put(TICKET_KEY, "");
            return false;
        }
        logIn(account);
        return true;
    }

    /** Password change is not offered by the stand-in gateway. */
    public void resetPassword(String authId, String password, SFResetPasswordListener listener) {
    }

    public boolean allowResetPassword() {
        return false;
    }

    /** The session of the current login, encoded as the wrapper decodes it; "" when logged out. */
    public synchronized String getSession() {
        return mSession.isEmpty() ? "" : new com.garsadex.sdk.device.utils.Garsadex_b(sessionSecret()).Garsadex_a(mSession);
    }

    public void getPswStrategy(SFGetPswStrategyListener listener) {
    }

    public boolean needProcess(String randCode) {
        return false;
    }

    /** No log server: uploads are not made. */
    public void reUploadLog(String logUrl) {
    }

    public void refuseUploadLog(String appName) {
    }

    public void uploadLog(String appName) {
    }

    /** Logs in with a session this core handed out; any other session is refused. */
    public synchronized void startSessionAuth(String inputUrl, String encodedSession) {
        String session = new com.garsadex.sdk.device.utils.Garsadex_b(sessionSecret()).Garsadex_b(encodedSession);
        if (mAccount == null || session.isEmpty() || !session.equals(mSession)) {
            fail(SFErrorCode.SF_ERROR_SESSION_INVALID, "session错误！");
            return;
        }
        authSucceeded(mAccount);
    }

    public AuthEntry getAuthEntry() {
        return mAuthEntry;
    }

    public LineEntry getLineEntry() {
        return mLineEntry;
    }

    public OnlineEntry getOnlineEntry() {
        return mOnlineEntry;
    }

    public TunnelEntry getTunnelEntry() {
        return mTunnelEntry;
    }

    public SFLaunchEntry getLaunchEntry() {
        return mLaunchEntry;
    }

    public SandboxEntry getSandboxEntry() {
        return mSandboxEntry;
    }

    private static String sessionSecret() {
        try {
            return com.garsadex.sdk.sso.Garsadex_l.Garsadex_b.Garsadex_a(com.garsadex.sdk.sso.Garsadex_o.Garsadex_a
                    .Garsadex_a(com.garsadex.sdk.Internal.Garsadex_c.Garsadex_a().Garsadex_b()));
        } catch (IOException e) {
            return "";
        }
    }

    /** The accounts of the account file that the setting names. */
    private static JSONArray readAccounts() throws IOException, JSONException {
        File file = new File(System.getProperty(ACCOUNTS_SETTING, DEFAULT_ACCOUNTS));
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("accounts");
    }

    private static JSONObject findAccount(String id) {
        try {
            JSONArray accounts = readAccounts();
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                if (account.getString("id").equals(id)) {
                    return account;
                }
            }
        } catch (IOException | JSONException e) {
            SFLogN.error2(TAG, "account file unreadable", String.valueOf(e));
        }
        return null;
    }

    /** The account whose id and password the params carry, or null. */
    private static JSONObject checkPassword(Map<String, String> params) {
        JSONObject account = findAccount(String.valueOf(params.get("svpn_name")));
        return account != null && account.optString("password").equals(params.get("svpn_password"))
                ? account : null;
    }

    private void fail(SFErrorCode code, String text) {
        mPendingAccount = null;
        mRandCode = null;
        SPUtil.put(TICKET_KEY, "");
        if (mAuthListener != null) {
            mAuthListener.onAuthFailed(new SFBaseMessage(code.value(), text, ""));
        }
    }

    private void logIn(JSONObject account) {
        mPendingAccount = null;
        mRandCode = null;
        mAccount = account;
        mSession = UUID.randomUUID().toString();
        mAuthStatus = SFAuthStatus.AuthStatusAuthOk;
        mOnlineState = SFOnlineState.ONLINE_STATE_ONLINE;
        SPUtil.put(TICKET_KEY, account.optString("id"));
        startPartsAfterLogin(account);
    }

    /** Auth success, then online: the wrapper tells the app at online success. */
    private void authSucceeded(JSONObject account) {
        if (account.has("terminal")) {
            askTrustTerminal(account.optJSONObject("terminal"));
            return;
        }
        logIn(account);
        if (mAuthListener != null) {
            mAuthListener.onAuthSuccess(new SFBaseMessage(0, "认证成功", ""));
        }
        if (mOnlineListener != null) {
            mOnlineListener.onOnlineSuccess(new SFBaseMessage(0, "", ""));
        }
    }

    /**
     * An account marked "terminal" ({"auth_type", "apply_status", "max_devices", "devices":
     * [{"name", "os", "info"}]}) logs in only from a trusted terminal: the gateway asks for the
     * trust-terminal step instead.
     */
    private void askTrustTerminal(JSONObject terminal) {
        mPendingAccount = null;
        mRandCode = null;
        List<AuthDeviceInfo.Device> devices = new ArrayList<>();
        JSONArray bound = terminal.optJSONArray("devices");
        for (int i = 0; bound != null && i < bound.length(); i++) {
            JSONObject device = bound.optJSONObject(i);
            devices.add(new AuthDeviceInfo.Device(device.optString("name"), device.optString("os"), device.optString("info")));
        }
        String status = terminal.optString("apply_status");
        AuthDeviceInfo info = new AuthDeviceInfo(new AuthDeviceInfo.ApplyInfo(
                status.isEmpty() ? 0 : SFApplyStatus.valueOf(status).intValue()), devices,
                terminal.optInt("max_devices", devices.size()));
        if (mAuthListener != null) {
            mAuthListener.onAuthProgress(SFAuthType.valueOf(terminal.optString("auth_type", "AUTH_TYPE_APPLY_TRUST_DEVICE")),
                    new SFAuthDeviceMessage(0, "需要可信终端认证", "", info));
        }
    }

    /** Asks for a fresh graphic rand code: four digits drawn into a PNG. */
    private void challenge(JSONObject account) {
        mPendingAccount = account;
        mRandCode = String.format("%04d", new SecureRandom().nextInt(10000));
        if (mAuthListener != null) {
            mAuthListener.onAuthProgress(SFAuthType.AUTH_TYPE_RAND, new SFRandCodeMessage(
                    SFErrorCode.SF_ERROR_USER_NEED_WORD_VERIFICATION.value(), "请输入图形验证码", "",
                    randCodeImage(mRandCode)));
        }
    }

    private static byte[] randCodeImage(String code) {
        Bitmap bitmap = Bitmap.createBitmap(160, 60, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0x20, 0x21, 0x24));
        paint.setTextSize(40);
        paint.setTypeface(Typeface.MONOSPACE);
        canvas.drawText(code, 20, 45, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public class AuthEntry {

        public SFAuthStatus getAuthStatus() {
            synchronized (SFSecuritySDK.this) {
                return mAuthStatus;
            }
        }

        /** The code drawn in the last rand-code image: what a person reads off it. */
        public String getRandCode() {
            synchronized (SFSecuritySDK.this) {
                return mRandCode;
            }
        }

        /**
         * Password auth: the account file decides; an account marked "rand_code" must then
         * answer a graphic rand code. A common HTTPS request only reports whether it passed.
         */
        public void startPrimaryAuth(String lineUrl, SFAuthType type, Map<String, String> params, SFAuthMode mode) {
            synchronized (SFSecuritySDK.this) {
                if (type != SFAuthType.AUTH_TYPE_PASSWORD) {
                    fail(SFErrorCode.SF_ERROR_AUTH_TYPE_UNSPPORT, "不支持的认证方式");
                    return;
                }
                JSONObject account = checkPassword(params);
                if (account == null) {
                    fail(SFErrorCode.SF_ERROR_PASSWOR_INVALID, "用户名或密码错误");
                } else if (mode == SFAuthMode.CommonHttpsAuth) {
                    if (mCommonHttpsListener != null) {
                        mCommonHttpsListener.onRequestResult(new SFBaseMessage(0, "", ""));
                    }
                } else if (account.optBoolean("rand_code")) {
                    challenge(account);
                } else {
                    authSucceeded(account);
                }
            }
        }

        /** Auth by a gateway path is not offered by the stand-in gateway. */
        public void startPrimaryAuth(String lineUrl, String authPath, Map<String, String> params, SFAuthMode mode) {
            synchronized (SFSecuritySDK.this) {
                fail(SFErrorCode.SF_ERROR_AUTH_TYPE_UNSPPORT, "不支持的认证方式");
            }
        }

        /** The rand-code answer, sent with the same id and password. */
        public void doSecondaryAuth(SFAuthType type, Map<String, String> params) {
            synchronized (SFSecuritySDK.this) {
                JSONObject pending = mPendingAccount;
                if (type != SFAuthType.AUTH_TYPE_RAND || pending == null || mRandCode == null) {
                    fail(SFErrorCode.SF_ERROR_AUTH_STATUE, "认证状态无效");
                } else if (checkPassword(params) == null
                        || !pending.optString("id").equals(params.get("svpn_name"))) {
                    fail(SFErrorCode.SF_ERROR_PASSWOR_INVALID, "用户名或密码错误");
                } else if (!mRandCode.equalsIgnoreCase(String.valueOf(params.get("svpn_rand_code")).trim())) {
                    fail(SFErrorCode.SF_ERROR_CHARACTERS_INCORRECT, "图形验证码错误");
                } else {
                    authSucceeded(pending);
                }
            }
        }

        public SFRescueDetectState getRescueResult() {
            return SFRescueDetectState.RescueNoSupport;
        }

        /** A new code for the pending challenge. */
        public void reGetRandCode(SFRegetRandCodeListener listener) {
            synchronized (SFSecuritySDK.this) {
                if (mPendingAccount != null) {
                    challenge(mPendingAccount);
                }
            }
        }

        /** No SMS step in the stand-in gateway. */
        public void reGetSmsCode(SFRegetSmsListener listener) {
        }

        public void reGetSmsCodeWithAuthId(String authId, SFRegetSmsListener listener) {
        }
    }

    public class LineEntry {

        /** The stand-in has one line: the https address itself. */
        public void startSelectLine(String url) {
            SFLineResultListener listener;
            synchronized (SFSecuritySDK.this) {
                listener = mLineListener;
            }
            if (listener == null) {
                return;
            }
            Uri uri = Uri.parse(url == null ? "" : url);
            if ("https".equals(uri.getScheme()) && uri.getHost() != null && !uri.getHost().isEmpty()) {
                listener.onSelectLineSuccess(url);
            } else {
                listener.onSelectLineFailed(new SFBaseMessage(SFErrorCode.SF_ERROR_SELECT_LINE_FAILED.value(), "选路失败", ""));
            }
        }

        public void cancel() {
        }
    }

    public class OnlineEntry {

        public void setSFSdkInitCheckListener(SFSdkInitCheckListener listener) {
            // The stand-in's init has no check to report.
        }

        public SFOnlineState queryState() {
            synchronized (SFSecuritySDK.this) {
                return mOnlineState;
            }
        }
    }

    public class TunnelEntry {

        private TunnelStatusListener mStatusListener;
        private SFTunnelExitListener mExitListener;
        private SFTunnelControlListener mControlListener;

        public void setTunnelStateListener(TunnelStatusListener listener) {
            mStatusListener = listener;
        }

        public void setTunnelExitListener(SFTunnelExitListener listener) {
            mExitListener = listener;
        }

        public void setTunnelControlListener(SFTunnelControlListener listener) {
            mControlListener = listener;
        }

        public SFTunnelStatus getTunnelStatus() {
            synchronized (SFSecuritySDK.this) {
                return mTunnelStatus;
            }
        }

        /** Marks the tunnel online when the session is; no traffic is routed. */
        public void startTunnel() {
            synchronized (SFSecuritySDK.this) {
                if (mAuthStatus != SFAuthStatus.AuthStatusAuthOk
                        || mOnlineState != SFOnlineState.ONLINE_STATE_ONLINE) {
                    if (mControlListener != null) {
                        mControlListener.onTunnelStartFinish(new SFBaseMessage(
                                SFErrorCode.SF_ERROR_AUTH_STATUE.value(), "未认证，无法启动通道", ""));
                    }
                    return;
                }
                mTunnelStatus = SFTunnelStatus.ONLINE;
                if (mControlListener != null) {
                    mControlListener.onTunnelStartFinish(new SFBaseMessage(0, "", ""));
                }
                if (mStatusListener != null) {
                    mStatusListener.onTunnelStatusChanged(SFTunnelStatus.ONLINE);
                }
            }
        }

        /** Stops an online tunnel; a tunnel that is not online has nothing to report. */
        public void stopTunnel() {
            synchronized (SFSecuritySDK.this) {
                if (mTunnelStatus != SFTunnelStatus.ONLINE) {
                    return;
                }
                mTunnelStatus = SFTunnelStatus.OFFLINE;
                if (mStatusListener != null) {
                    mStatusListener.onTunnelStatusChanged(SFTunnelStatus.OFFLINE);
                }
                if (mExitListener != null) {
                    mExitListener.onTunnelExit();
                }
                if (mControlListener != null) {
                    mControlListener.onTunnelStopFinish(new SFBaseMessage(0, "", ""));
                }
            }
        }
    }

    public class SandboxEntry {

        /** Whether the sandbox took the config; no sandbox part takes it yet. */
        public boolean updateConfig(String config) {
            return false;
        }

        /** Parses the policy into the sandbox's configs and has the sandbox businesses apply it. */
        public boolean updatePolicy(String policy) {
            if (policy == null || policy.isEmpty() || !SandboxManager.isSandBoxInited()) {
                return false;
            }
            PolicyParser.getInstance().parseEmmPolicy(policy, true);
            SandboxManager.getInstance().updatePolicyByPackageId(mContext.getPackageName());
            return true;
        }
    }
}
