/*
 * Keeps one process-wide wrapper around an inner SFSecuritySDK instance, forwarding app calls to
 * it and relaying its callbacks to listeners the app registered here. initSDK must run first: it
 * fixes the server type from the flags or from the saved type and builds the inner SDK through
 * reinitSecuritySdk, which rebuilds the inner SDK whenever the type changes and replays cached
 * options and whitelists into it. Each start*Auth call normalizes and validates the URL, stores
 * the request fields, then runs server detection, line selection or authentication directly, and
 * each stage's success callback chains into the next. Final success reaches the app from the
 * online callback. Failures funnel through dispatchAuthFailed, which also forgets the saved server
 * type, the saved input URL and the selected line. Most methods, and the forwarders when they
 * touch shared state, lock on the instance.
 */
package com.garsadex.sdk;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.garsadex.sdk.Internal.Garsadex_c;
import com.garsadex.sdk.base.ISFSecuritySDKWrapper;
import com.garsadex.sdk.base.SFAuthMode;
import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthStatus;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.base.SFCommonHttpsRequestListener;
import com.garsadex.sdk.base.SFErrorCode;
import com.garsadex.sdk.base.SFGenericNotification;
import com.garsadex.sdk.base.SFGenericNotificationListener;
import com.garsadex.sdk.base.SFGetPswStrategyListener;
import com.garsadex.sdk.base.SFLineResultListener;
import com.garsadex.sdk.base.SFLogoutListener;
import com.garsadex.sdk.base.SFLogoutType;
import com.garsadex.sdk.base.SFOnlineMessage;
import com.garsadex.sdk.base.SFOnlineResultListener;
import com.garsadex.sdk.base.SFOnlineState;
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
import com.garsadex.sdk.base.SFTunnelStatusListener;
import com.garsadex.sdk.base.SFUploadLogListener;
import com.garsadex.sdk.base.interval.TunnelStatusListener;
import com.garsadex.sdk.base.receiver.SFCommonReceiverManager;
import com.garsadex.sdk.base.serverselector.ServerInfo;
import com.garsadex.sdk.device.DeviceIdCacheManager;
import com.garsadex.sdk.device.StoreInfoManager;
import com.garsadex.sdk.entry.SFLaunchEntry;
import com.garsadex.sdk.entry.SFLaunchInfo;
import com.garsadex.sdk.entry.SFServerSelector;
import com.garsadex.sdk.sandbox.business.file.jni.CryptoFilesManager;
import com.garsadex.sdk.utils.ProcessCompat;
import com.garsadex.sdk.utils.SFLogN;
import com.garsadex.sdk.utils.SPUtil;

import java.io.IOException;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Singleton facade whose fields are written both by app calls and by inner-SDK callbacks on other
 * threads. For that reason most public methods and the private routing helpers are synchronized on
 * this object, and the anonymous forwarders take the same lock when they read or write the line
 * URL or the logout listener set.
 */
public class SecuritySdkWrapper implements ISFSecuritySDKWrapper
{
    /**
     * Holder idiom: the JVM initializes INSTANCE only when getInstance first touches this class,
     * and class initialization is serialized, so exactly one wrapper is ever built without
     * explicit locking.
     */
    private static final class SingletonHolder {
        private static final SecuritySdkWrapper INSTANCE = new SecuritySdkWrapper();
    }

    public static SecuritySdkWrapper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Log tag passed to every SFLogN call in this class.
     */
    private final static String TAG = "SFMobileSecuritySDK";
    /**
     * Set once in initSDK, to the application context when one is available, and handed to every
     * inner SDK built by reinitSecuritySdk.
     */
    private Context mAppContext = null;

    /**
     * Puts every field into its "nothing configured" state. The options map and the logout set are
     * created empty here, so later put, add and iteration need no null checks. mSdkFlags starts at
     * 0x1 and is overwritten by initSDK.
     */
    private SecuritySdkWrapper() {
        this.mAppContext = null;
        this.mSecuritySDK = null;
        this.mSDKInitialized = false;
        this.mCurrentSdkType = SFSDKType.SDK_TYPE_UNKNOWN;
        this.mInputSdkType = SFSDKType.SDK_TYPE_UNKNOWN;
        this.mSdkMode = null;
        this.mSdkFlags = 0x1;
        this.mSdkExtras = null;

        this.mInputUrl = null;
        this.mLineUrl = null;
        this.mAuthPath = null;
        this.mAuthMode = SFAuthMode.Unknown;
        this.mAuthType = SFAuthType.AUTH_TYPE_UNKNOWN;
        this.mAuthParams = null;
        this.mSdkOptions = new HashMap<SFSDKOptions, String>();


        this.mWhiteAppList = null;
        this.mWhiteSignatureList = null;
        this.mNetworkWhitelist = null;

        this.mAuthResultListener = null;
        this.mAppLaunchListener = null;
        this.mLogoutListeners = new HashSet<>();
        this.mTunnelStatusListener = null;
        this.mUploadLogListener = null;
        this.mCommonHttpsRequestListener = null;
        this.mTrustDeviceListener = null;

        this.mServerSelector = null;
        this.mAuthSuccessMessage = null;
        this.mUsingAuthType = false;

        this.mRandCodeHandler = null;
        this.mTrustTerminalHandler = null;

        // Bound to the main looper, so callbacks posted through it run on the UI thread whichever
        // thread raised them.
        this.mMainHandler = new Handler(Looper.getMainLooper());

    }

    private Handler mMainHandler;
    /**
     * Null until the first reinitSecuritySdk and replaced when the server type changes. Many
     * public methods copy it into a local and return early when it is null, so calling them before
     * initSDK has no effect.
     */
    private SFSecuritySDK mSecuritySDK;
    /**
     * Becomes true only at the very end of a completed initSDK. A sub-process call that exits
     * early leaves it false, so such a call can be repeated.
     */
    private boolean mSDKInitialized;
    /**
     * Server type the current inner SDK was built for. It is changed by initSDK, by a successful
     * server detection and by checkToReInitSDKAndOnline, and is also saved through
     * SFServerSelector.setLastServerType.
     */
    private SFSDKType mCurrentSdkType;
    /**
     * Type requested through the init flags. When it is known, shouldSelectServer always returns
     * false and server detection never runs.
     */
    private SFSDKType mInputSdkType;
    private SFSDKMode mSdkMode;
    /**
     * Flags as adjusted by initSDK, including the process marker bits, and reused unchanged on
     * every inner-SDK rebuild.
     */
    private int mSdkFlags;
    private Map<SFSDKExtras, String> mSdkExtras;
    /**
     * Normalized URL of the latest auth request. It is saved persistently after online success,
     * and shouldSelectServer compares the saved copy with it.
     */
    private String mInputUrl;
    /**
     * Line chosen by the last successful line selection. When it equals the next input URL, line
     * selection is skipped. It is cleared on failure dispatch and when detection changes the
     * server type.
     */
    private String mLineUrl;
    /**
     * Request fields written by the start* methods and read later by startAuthNow, possibly from a
     * callback thread once detection or line selection finishes.
     */
    private String mAuthPath;
    private SFAuthMode mAuthMode;
    private SFAuthType mAuthType;
    private Map<String, String> mAuthParams;
    /**
     * Options set by the app. They are kept here so each newly built inner SDK receives all of
     * them, including options set before initSDK.
     */
    private Map<SFSDKOptions, String> mSdkOptions;
    /**
     * Whitelist values cached for replay into a rebuilt inner SDK. The arrays are stored by
     * reference as passed in.
     */
    private String[] mWhiteAppList;
    private String[] mWhiteSignatureList;
    private String mNetworkWhitelist;
    private SFAuthResultListener mAuthResultListener;
    private SFLaunchEntry.SFAppLaunchListener mAppLaunchListener;
    private Set<SFLogoutListener> mLogoutListeners;
    private SFTunnelStatusListener mTunnelStatusListener;
    private SFUploadLogListener mUploadLogListener;
    private SFCommonHttpsRequestListener mCommonHttpsRequestListener;
    private SFGenericNotificationListener mNotificationListener;
    private SFTrustDeviceListener mTrustDeviceListener;
    private SFServerSelector mServerSelector;
    /**
     * Message from the inner onAuthSuccess, kept until onOnlineSuccess copies its server info into
     * the message the app receives and then clears it.
     */
    private SFBaseMessage mAuthSuccessMessage;
    /**
     * Selects which startPrimaryAuth overload startAuthNow uses: true for type-based requests,
     * false for path-based ones. The session type is checked before this flag.
     */
    private boolean mUsingAuthType;
    /**
     * Created in initSDK. In progress and failure callbacks each handler is offered the message
     * before the app; a handler that returns true consumes it.
     */
    private com.garsadex.sdk.Garsadex_e.Garsadex_a mRandCodeHandler;
    private com.garsadex.sdk.auth.Garsadex_c.Garsadex_a mTrustTerminalHandler;

    /**
     * Compares the main looper's thread with the current one. The forwarders use it to call app
     * listeners directly on the UI thread and to post to mMainHandler otherwise.
     */
    private boolean isMainThread() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            return true;
        }
        return false;
    }


    /**
     * Rejects a null context, then lets SecureDataCleaner clear the stored secure data.
     */
    @Override
    public synchronized void clearApplicationData(Context context)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("context参数不能为空！");
        }

        com.garsadex.sdk.Garsadex_d.Garsadex_a.SecureDataCleaner cleanHelper = new com.garsadex.sdk.Garsadex_d.Garsadex_a.SecureDataCleaner(context);
        cleanHelper.clearSecureData();
    }

    /**
     * 进行数据迁移
     * **/
    @Override
    public synchronized void doMigrateSandBoxData(Context context)
    {
        // A null context is rejected before any migration step starts.
        if (context == null)
        {
            throw new IllegalArgumentException("context参数不能为空！");
        }

        // When waitingMigratingIfNeed(false) returns false, the process exits with status 0, so
        // the conversion below runs only after a successful wait.
        if(!CryptoFilesManager.getInstance().waitingMigratingIfNeed(false))
        {
            SFLogN.info(TAG, "migrating android 11 data error!");
            System.exit(0);
        }
        CryptoFilesManager.getInstance().doConVersionDataAndMigrate(context);
    }

    /**
     * Root detection is delegated entirely to the helper. No state of this wrapper is read or
     * changed.
     */
    @Override
    public boolean isDeviceRooted() {
        return com.garsadex.sdk.Garsadex_d.Garsadex_c.Garsadex_a.Garsadex_b();
    }

    @Override
    public boolean isRunOnEmulator() {
        return com.garsadex.sdk.Garsadex_d.Garsadex_b.EmulatorDetector.getInstance().isEmulator();
    }

    /**
     * 如果需要进行数据迁移，返回true
     * **/
    @Override
    public synchronized boolean isNeedMigrateData(Context context)
    {
        // Null context throws; otherwise the answer comes from CryptoFilesManager without touching
        // wrapper state.
        if (context == null)
        {
            throw new IllegalArgumentException("context参数不能为空！");
        }

        return CryptoFilesManager.getInstance().isNeedConversionDataOnAndroid11(context);
    }

    /**
     * Null context throws; otherwise it reports KeyguardManager.isKeyguardSecure, which is true
     * when the lock screen needs a PIN, pattern or password or the SIM is locked.
     */
    @Override
    public boolean isKeyguardSecure(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context参数不能为空！");
        }
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardSecure();
    }

    /**
     * Returns false only when a line is cached and equals the input string exactly. After
     * dispatchAuthFailed has cleared mLineUrl, or on the first login, it always returns true, so a
     * new line selection runs.
     */
    private synchronized boolean shouldSelectLine(String inputUrl) {
        if (!TextUtils.isEmpty(mLineUrl) && mLineUrl.equals(inputUrl)) {
            return false;
        }
        SFLogN.info(TAG, "shouldSelectLine:" + inputUrl);
        return true;
    }

    /**
     * Builds the key used to encode sessions in startSessionAuth and decode them in getSession.
     * Only emptiness of the raw secret is logged, never its value.
     */
    private String getSessionSecret() {
        String masterSecret = Garsadex_c.Garsadex_a().Garsadex_b();
        SFLogN.info(TAG, "sessionSecret isEmpty: " + TextUtils.isEmpty(masterSecret));
        try {
            // The raw secret passes through two conversions. An IOException from them makes the
            // method return an empty string instead of the secret.
            masterSecret = com.garsadex.sdk.sso.Garsadex_l.Garsadex_b.Garsadex_a(
                    com.garsadex.sdk.sso.Garsadex_o.Garsadex_a.Garsadex_a(masterSecret));
        } catch (IOException e) {
            SFLogN.error2(TAG, "getSessionSecretKey failed", "", e);
            return "";
        }
        return masterSecret;
    }

    /**
     * Attaches every forwarder to the current inner SDK. Because app listeners live in this
     * wrapper rather than in the inner SDK, this call after each rebuild is all it takes to keep
     * them receiving events. The same init-check forwarder is attached to both the online and the
     * launch entry.
     */
    private void registerSdkListeners() {
        mSecuritySDK.registerLineResultListener(mLineResultForwarder);
        mSecuritySDK.setAuthResultListener(mAuthForwarder);
        mSecuritySDK.setLogoutListener(mLogoutForwarder);
        mSecuritySDK.setOnlineListener(mOnlineForwarder);
        mSecuritySDK.getLaunchEntry().setAppLaunchListener(mAppLaunchForwarder);
        mSecuritySDK.getTunnelEntry().setTunnelStateListener(mTunnelStatusForwarder);
        mSecuritySDK.getTunnelEntry().setTunnelExitListener(mTunnelExitForwarder);
        mSecuritySDK.getTunnelEntry().setTunnelControlListener(mTunnelControlForwarder);
        mSecuritySDK.getOnlineEntry().setSFSdkInitCheckListener(mSdkInitCheckForwarder);
        mSecuritySDK.getLaunchEntry().setSFSdkInitCheckListener(mSdkInitCheckForwarder);
        mSecuritySDK.setUploadLogListener(mUploadLogForwarder);
        mSecuritySDK.setCommonHttpsRequestListener(mCommonHttpsForwarder);
        mSecuritySDK.setGenericNotificationListener(mNotificationForwarder);
        mSecuritySDK.setTrustDeviceListener(mTrustDeviceForwarder);
    }

    /**
     * Relays upload-log events. Each callback drops the event with a warning when no app listener
     * is set, and otherwise posts the call to the main thread.
     */
    private SFUploadLogListener
            mUploadLogForwarder = new SFUploadLogListener() {

        @Override
        public void onUploadLog(final String appName, final String appVer, final String logUrl, final String errMsg) {
            if (mUploadLogListener == null) {
                SFLogN.warn2(TAG, "onUploadLog failed", "UploadLogListener is null");
                return;
            }
            // Posted even when already on the main thread, so upload-log callbacks always reach
            // the app asynchronously, unlike the auth callbacks.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mUploadLogListener.onUploadLog(appName, appVer, logUrl, errMsg);
                }
            });
        }

        @Override
        public void onUploadLogFail(final String appName, final int errorCode, final String errMsg) {
            if (mUploadLogListener == null) {
                SFLogN.warn2(TAG, "onUploadLogFail failed", "UploadLogListener is null");
                return;
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mUploadLogListener.onUploadLogFail(appName, errorCode, errMsg);
                }
            });
        }

        @Override
        public void onUploadLogProgress(final String appName, final int current, final int total) {
            if (mUploadLogListener == null) {
                SFLogN.warn2(TAG, "onUploadLogProgress failed", "UploadLogListener is null");
                return;
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mUploadLogListener.onUploadLogProgress(appName, current, total);
                }
            });
        }

        @Override
        public void onUploadLogStart(final String appName) {
            if (mUploadLogListener == null) {
                SFLogN.warn2(TAG, "onUploadLogStart failed", "UploadLogListener is null");
                return;
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mUploadLogListener.onUploadLogStart(appName);
                }
            });
        }

        @Override
        public void onUploadLogSuccess(final String appName) {
            if (mUploadLogListener == null) {
                SFLogN.warn2(TAG, "onUploadLogSuccess failed", "UploadLogListener is null");
                return;
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mUploadLogListener.onUploadLogSuccess(appName);
                }
            });
        }
    };

    /**
     * Receives line-selection results started by startSelectLine and either continues into
     * authentication or reports failure.
     */
    private SFLineResultListener mLineResultForwarder = new SFLineResultListener() {

        @Override
        public void onSelectLineFailed(SFBaseMessage message) {
            // A rescue error code is treated as a usable line. The auth mode becomes GatewayRescue
            // and the original input URL is stored as the line URL, so startAuthNow authenticates
            // against the input URL.
            if (message.mErrCode == SFErrorCode.SF_ERROR_CONNECT_RESCUE.value()) {
                /*
                 * detect rescue state, regard as success
                 */
                SFLogN.info(TAG, "onSelectLineFailed, errcode is SF_ERROR_CONNECT_RESCUE, regard as success");
                mAuthMode = SFAuthMode.GatewayRescue;
                onSelectLineSuccess(mInputUrl);
            } else {
                SFLogN.warn2(TAG, "onSelectLineFailed", "message: " + message);
                // Any other failure is reported to the app, and dispatchAuthFailed also resets the
                // saved server state so the next attempt starts over.
                dispatchAuthFailed(message);
            }
        }

        @Override
        public void onSelectLineSuccess(String selectUrl) {
            SFLogN.info(TAG, "onSelectLineSuccess, lineUrl: " + selectUrl);
            // Written under the wrapper lock because shouldSelectLine and startAuthNow read it
            // while holding that lock.
            synchronized (SecuritySdkWrapper.this) {
                mLineUrl = selectUrl;
            }
            // Chains straight into authentication with the request fields the start* method stored
            // earlier.
            startAuthNow();
        }
    };

    /**
     * Fans a logout event out to every registered logout listener.
     */
    private SFLogoutListener mLogoutForwarder = new SFLogoutListener() {

        @Override
        public void onLogout(final SFLogoutType type, final SFBaseMessage message) {
            SFLogN.info(TAG, "onLogout:" + type);
            final int count;
            final SFLogoutListener[] listeners;
            // The set is copied into an array under the lock, and the callbacks then run without
            // the lock. Listeners can therefore register or unregister during a callback without
            // disturbing this loop or deadlocking. With an empty set, nothing is called and only a
            // fatal log is written.
            synchronized (SecuritySdkWrapper.this) {
                if (mLogoutListeners.isEmpty()) {
                    SFLogN.fatal("AUTH_LOGOUT_FLOW", "can not callback onLogout", "mLogoutListeners is null",
                            "app will not receive logout result callback", "check registerLogoutListener has been called and param is not null");
                    return;
                }
                count = mLogoutListeners.size();
                listeners = new SFLogoutListener[count];
                mLogoutListeners.toArray(listeners);
            }
            // Order follows HashSet iteration, not registration order. Each listener is dispatched
            // separately, directly on the main thread or through its own posted runnable.
            for (int i = 0; i < count; i++) {
                final SFLogoutListener listener = listeners[i];
                SFLogN.info(TAG, "callback onLogout, listener: " + listener);
                if(isMainThread()) {
                    listener.onLogout(type, message);
                } else {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLogout(type, message);
                        }
                    });
                }
            }
        }
    };

    /**
     * Relays inner auth callbacks. Failures go to dispatchAuthFailed, progress goes to the
     * handlers and then the app, and success is held for the online stage.
     */
    private SFAuthResultListener mAuthForwarder = new SFAuthResultListener() {
        @Override
        public void onAuthFailed(SFBaseMessage message) {
            SFLogN.info(TAG, "onAuthFailed:" + message.toString());
            dispatchAuthFailed(message);
        }

        // Progress is offered to the rand-code handler first and then to the trust-terminal
        // handler. The app sees it only when neither consumes it.
        @Override
        public void onAuthProgress(final SFAuthType type, final SFBaseMessage message) {
            SFLogN.info(TAG, "onAuthProgress:" + type);

            if (mRandCodeHandler != null
                    && mRandCodeHandler.Garsadex_a(type, message)) {
                SFLogN.info(TAG, "onAuthProgress rand is consumer");
                return;
            }
            if (mTrustTerminalHandler != null
                    && mTrustTerminalHandler.Garsadex_a(type, message)) {
                SFLogN.info(TAG, "onAuthProgress trustTermianl is consumer");
                return;
            }
            if (mAuthResultListener == null) {
                SFLogN.fatal("AUTH_LOGOUT_FLOW", "can not callback onAuthProgress", "mAuthResultListener is null",
                        "app will not receive auth result callback", "check setAuthResultListener has been called and param is not null");
                return;
            }
            // On the main thread the listener is called synchronously. Otherwise the call is
            // posted, and the runnable checks the field again because the app may clear its
            // listener before the post runs.
            if(isMainThread()) {
                mAuthResultListener.onAuthProgress(type, message);
            } else {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mAuthResultListener != null) {
                            mAuthResultListener.onAuthProgress(type, message);
                        } else {
                            SFLogN.fatal("AUTH_LOGOUT_FLOW", "can not callback onAuthProgress", "mAuthResultListener is null",
                                    "app will not receive auth result callback", "check setAuthResultListener has been called and param is not null");
                        }
                    }
                });
            }
        }

        // No app callback is made here. The app's onAuthSuccess is raised only from the online
        // forwarder, once the session is online.
        @Override
        public void onAuthSuccess(SFBaseMessage message) {
            SFLogN.info(TAG, "onAuthSuccess:" + message.toString());
            // Kept so onOnlineSuccess can copy mServerInfo from this message into the one it
            // delivers.
            mAuthSuccessMessage = message;
            if (mTrustTerminalHandler != null) {
                mTrustTerminalHandler.Garsadex_b(message);
            }
        }
    };

    /**
     * Delivers results of commonHttpsRequest. dispatchAuthFailed also calls it directly whenever
     * the mode is CommonHttpsAuth. It runs on the caller's thread, without posting.
     */
    private SFCommonHttpsRequestListener mCommonHttpsForwarder = new SFCommonHttpsRequestListener() {


        @Override
        public void onRequestResult(SFBaseMessage message) {
            SFLogN.info(TAG, "onRequestResult:" + message.toString());
            if (mCommonHttpsRequestListener != null) {
                // For error code 0 the error text is blanked on the same message object before the
                // app sees it. For example, a result with code 0 and text "ok" arrives with
                // mErrStr "".
                if (0 == message.mErrCode) {
                    message.mErrStr = "";
                }

                mCommonHttpsRequestListener.onRequestResult(message);
            } else {
                SFLogN.warn2(TAG, "onRequestResult do nothing", "mCommonHttpsRequestListener is null");
            }
        }
    };

    /**
     * Passes notifications through on the calling thread. With no listener set, the notification
     * is only logged.
     */
    private SFGenericNotificationListener mNotificationForwarder = new SFGenericNotificationListener() {
        @Override
        public void onNotify(SFGenericNotification notification) {
            SFLogN.info(TAG, "onNotify:" + notification);
            if (mNotificationListener != null) {
                mNotificationListener.onNotify(notification);
            } else {
                SFLogN.warn2(TAG, "onNotify do nothing", "mNotificationListener is null");
            }
        }
    };

    /**
     * Turns the inner online result into the app-facing auth result.
     */
    private SFOnlineResultListener mOnlineForwarder = new SFOnlineResultListener() {

        @Override
        public void onOnlineFailed(SFOnlineMessage message) {
            SFLogN.info(TAG, "onOnlineFailed:" + message.toString());
            dispatchAuthFailed(message);
        }

        // Success path: it saves the URL, merges the server info, notifies the rand-code handler
        // and then calls the app's onAuthSuccess.
        @Override
        public void onOnlineSuccess(final SFBaseMessage message) {
            SFLogN.info(TAG, "onOnlineSuccess");
            // The input URL is persisted only once the session is online. The next
            // shouldSelectServer compares the new input with this saved value and skips server
            // detection when they match.
            if (!TextUtils.isEmpty(mInputUrl)) {
                saveLastInputUrl(mInputUrl);
            }

            // With no app listener the method returns here, after the URL has been saved but
            // before mAuthSuccessMessage is cleared or the rand-code handler is told.
            if (mAuthResultListener == null) {
                SFLogN.fatal("AUTH_LOGOUT_FLOW", "can not callback onAuthSuccess", "mAuthResultListener is null",
                        "app will not receive auth success callback", "check setAuthResultListener has been called and param is not null");
                return;
            }

            // Server info from the earlier auth success is copied over, and the stored message is
            // cleared so a later login cannot pick up stale info.
            if (mAuthSuccessMessage != null) {
                message.mServerInfo = mAuthSuccessMessage.mServerInfo;
                mAuthSuccessMessage = null;
            }
            // The rand-code handler is notified before the app receives success.
            if (mRandCodeHandler != null) {
                mRandCodeHandler.Garsadex_c();
            }
            if(isMainThread()) {
                mAuthResultListener.onAuthSuccess(message);
            } else {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mAuthResultListener != null) {
                            mAuthResultListener.onAuthSuccess(message);
                        } else {
                            SFLogN.fatal("AUTH_LOGOUT_FLOW", "can not callback onAuthSuccess", "mAuthResultListener is null",
                                    "app will not receive auth success callback", "check setAuthResultListener has been called and param is not null");
                        }
                    }
                });
            }
        }
    };

    /**
     * Passes launch events to the app listener on the calling thread. With no listener set, it
     * only logs a warning.
     */
    private SFLaunchEntry.SFAppLaunchListener mAppLaunchForwarder = new SFLaunchEntry.SFAppLaunchListener() {

        @Override
        public void onAppLaunched(SFLaunchInfo launchInfo) {
            if (mAppLaunchListener != null) {
                mAppLaunchListener.onAppLaunched(launchInfo);
            } else {
                SFLogN.warn2(TAG, "onAppLaunched do nothing", "mAppLaunchListener is null");
            }
        }
    };

    /**
     * Passes tunnel status changes straight to the app's tunnel listener without changing threads.
     */
    private TunnelStatusListener mTunnelStatusForwarder = new TunnelStatusListener() {
        @Override
        public void onTunnelStatusChanged(SFTunnelStatus status) {
            SFLogN.info(TAG, "onTunnelStatusChanged: " + status);
            if (mTunnelStatusListener != null) {
                mTunnelStatusListener.onTunnelStatusChanged(status);
            } else {
                SFLogN.warn2(TAG, "onTunnelStatusChanged do nothing", "mTunnelStatusListener is null");
            }
        }

    };

    /**
     * Tunnel exit is reported to the app as onTunnelStoped on the same tunnel status listener.
     */
    private SFTunnelExitListener mTunnelExitForwarder = new SFTunnelExitListener() {

        @Override
        public void onTunnelExit() {
            SFLogN.info(TAG, "onTunnelExit");
            if (mTunnelStatusListener != null) {
                mTunnelStatusListener.onTunnelStoped();
            } else {
                SFLogN.warn2(TAG, "onTunnelExit do nothing", "mTunnelStatusListener is null");
            }
        }
    };

    /**
     * A finished tunnel start is forwarded as onTunnelStarted. A finished stop is only logged, and
     * the app is not told.
     */
    private SFTunnelControlListener mTunnelControlForwarder = new SFTunnelControlListener() {

        @Override
        public void onTunnelStartFinish(SFBaseMessage message) {
            SFLogN.info(TAG, "onTunnelStartFinish, msg: " + message.mErrStr + ", errCode: " + message.mErrCode);
            if (mTunnelStatusListener != null) {
                mTunnelStatusListener.onTunnelStarted(message);
            } else {
                SFLogN.warn2(TAG, "onTunnelStartFinish do nothing", "mTunnelStatusListener is null");
            }
        }

        // Stop completion is logged only, and no app listener is called.
        @Override
        public void onTunnelStopFinish(SFBaseMessage message) {
            SFLogN.info(TAG, "onTunnelStopFinish: " + message);
        }
    };

    /**
     * Asked by the inner online and launch entries whether the SDK should be rebuilt for another
     * server type. It returns true only when it rebuilt.
     */
    private SFSdkInitCheckListener
            mSdkInitCheckForwarder = new SFSdkInitCheckListener() {

        @Override
        public boolean checkToReInitSDKAndOnline(SFSDKType sdkType) {
            // An unknown type can never trigger a rebuild.
            if (sdkType == SFSDKType.SDK_TYPE_UNKNOWN) {
                SFLogN.info(TAG, "checkToReInitSDKAndOnline call, sdkType is unknown, can not re init.");
                return false;
            }

            // Same type returns false. For example, with current type SDP a request for SDP
            // returns false, while a request for VPN rebuilds the inner SDK for VPN, saves VPN and
            // returns true.
            if (sdkType == mCurrentSdkType) {
                SFLogN.info(TAG, "checkToReInitSDKAndOnline call, sdkType is same with current sdk type, can not re init, sdkType:" + sdkType);
                return false;
            }

            // The old type is passed along so reinitSecuritySdk sees a mismatch and destroys the
            // existing inner SDK before building the new one.
            SFSDKType lastSdkType = mCurrentSdkType;
            mCurrentSdkType = sdkType;
            SFLogN.info(TAG, "checkToReInitSDKAndOnline call, will re init sdk and change online state.");
            reinitSecuritySdk(lastSdkType, mCurrentSdkType);
            // Saved so the next initSDK without a type flag starts with this type.
            SFServerSelector.setLastServerType(mCurrentSdkType);

            return true;
        }
    };

    /**
     * Relays trust-device messages to the app. When no listener is set, it does nothing and logs
     * nothing.
     */
    private SFTrustDeviceListener mTrustDeviceForwarder = new SFTrustDeviceListener() {
        @Override
        public void onTrustDevice(SFBaseMessage message) {
            if (mTrustDeviceListener != null) {
                mTrustDeviceListener.onTrustDevice(message);
            }
        }
    };

    /**
     * Combines the inner auth status with the online state so the app sees AuthOk only for a
     * session that is both authenticated and online.
     */
    @Override
    public synchronized SFAuthStatus getAuthStatus() {
        SFLogN.info(TAG, "getAuthStatus called");
        if (mSecuritySDK == null) {
            SFLogN.warn2(TAG, "getAuthStatus called failed", "internal sdk is not initialized");
            return SFAuthStatus.AuthStatusNone;
        }
        SFAuthStatus state = mSecuritySDK.getAuthEntry().getAuthStatus();
        // Any status other than AuthOk is returned unchanged.
        if (state != SFAuthStatus.AuthStatusAuthOk) {
            return state;
        }
        SFOnlineState onlineState = mSecuritySDK.getOnlineEntry()
                .queryState();
        // An AuthOk status is downgraded to AuthStatusNone unless the online entry reports ONLINE.
        // For example, AuthOk while offline reads as AuthStatusNone.
        if (onlineState != SFOnlineState.ONLINE_STATE_ONLINE) {
            return SFAuthStatus.AuthStatusNone;
        }

        return SFAuthStatus.AuthStatusAuthOk;
    }

    /**
     * One-time setup. It picks the context, marks the process kind in the flags, loads the SDK,
     * creates the two handlers, resolves the server type and builds the inner SDK.
     */
    @Override
    public synchronized void initSDK(Context appContext, SFSDKMode sdkMode, int sdkFlags, Map<SFSDKExtras, String> sdkExtras) {
        Log.i(TAG, "initSDK called");
        // A second call is ignored, so later mode, flag or extras values never take effect.
        if (mSDKInitialized) {
            SFLogN.warn2(TAG, "initialization SDK ignored", "You have initialized this object and cannot be initialized twice");
            return;
        }
        // Prefers the application context so the stored context outlives any activity. The given
        // context is used only when getApplicationContext returns null.
        if(appContext.getApplicationContext() == null) {
            this.mAppContext = appContext;
        } else {
            this.mAppContext = appContext.getApplicationContext();
        }

        // Only the flags as adjusted here are stored and passed on. In a sub-process that has the
        // main-only bit set, the method returns before any field is written, so mSDKInitialized
        // stays false.
        if (ProcessCompat.isMainProcess(mAppContext)) {
            SFLogN.info(TAG, "is main process");
            // 标记在主进程中调用
            sdkFlags |= 0x400;
        } else {
            // 标记在子进程中调用
            sdkFlags |= 0x1000;
            // 仅主进程初始化
            if ((sdkFlags & 0x800000) != 0) {
                SFLogN.info(TAG, "Sub Process not init SDK");
                return;
            }
        }

        // These stored values are reused by every later rebuild in reinitSecuritySdk.
        this.mSdkMode = sdkMode;
        this.mSdkFlags = sdkFlags;
        this.mSdkExtras = sdkExtras;

        // loadSDK receives the caller's context as passed in, not the application context chosen
        // above.
        SFSecuritySDK.loadSDK(appContext, sdkMode, sdkFlags, sdkExtras);
        // Both handlers are created before the inner SDK exists. setAuthResultListener hands its
        // listener to them only when they are non-null, which is the case only from this point on.
        this.mRandCodeHandler = com.garsadex.sdk.Garsadex_e.Garsadex_a.Garsadex_b();
        this.mRandCodeHandler.Garsadex_a(appContext);

        this.mTrustTerminalHandler = com.garsadex.sdk.auth.Garsadex_c.Garsadex_a.Garsadex_b();
        this.mTrustTerminalHandler.Garsadex_a(appContext);

        /**
         * 获取输入的ServerType
         * */
        this.mInputSdkType = resolveInputServerType(sdkFlags);
        // The saved type is read before the else-branch below can overwrite it, so
        // reinitSecuritySdk receives the type from the earlier session.
        SFSDKType lastServerType = SFServerSelector.getLastServerType();
        /**
         * 如果是未知类型，那么就使用本地保存的上次服务器所属类型初始化SDK
         * */

        if (mInputSdkType == SFSDKType.SDK_TYPE_UNKNOWN) {
            /**
             * 本地曾经有保存过上次服务器类型？
             * */
            this.mCurrentSdkType = (lastServerType == SFSDKType.SDK_TYPE_UNKNOWN) ? SFSDKType.SDK_TYPE_SDP : lastServerType;
        } else {
            // An explicit type flag wins and is saved. For example, flags containing 0x10000 alone
            // yield VPN. With no type flag and nothing saved, the branch above chooses SDP.
            this.mCurrentSdkType = mInputSdkType;
            SFServerSelector.setLastServerType(mInputSdkType);
        }

        /**
         * 根据CurrentSdkType的类型进行初始化，第一次传入的是上一次的
         * */
        if (mCurrentSdkType != SFSDKType.SDK_TYPE_UNKNOWN) {
            // Both branches above always yield a known type, so this call always runs here. On
            // first init mSecuritySDK is null, so a new inner SDK is always built and the last
            // type is only logged.
            reinitSecuritySdk(lastServerType, mCurrentSdkType);
        }
        SFLogN.info(TAG, "initSDK suc, sdkVersion: " + getSdkVersion());
        // Set only after the inner SDK is built, so a failure thrown above leaves the wrapper
        // uninitialized.
        this.mSDKInitialized = true;
    }

    /**
     * Returns the cached value, which can differ from the inner SDK's own option state, or null if
     * the option was never set.
     */
    @Override
    public synchronized String getSDKOptions(SFSDKOptions option) {
        return mSdkOptions.get(option);
    }

    /**
     * Every option is cached, including options set before initSDK, so each rebuilt inner SDK
     * receives all of them. When an inner SDK already exists, it also gets the value immediately.
     */
    @Override
    public synchronized void setSDKOptions(SFSDKOptions option, String data) {
        mSdkOptions.put(option, data);
        if (mSecuritySDK != null) {
            mSecuritySDK.setOption(option, data);
        }
    }

    @Override
    public String getSdkVersion()
    {
        return SFSecuritySDK.getSdkVersion();
    }

    @Override
    public String getSDKLogDir()
    {
        return SFSecuritySDK.getSDKLogDir();
    }

    @Override
    public long getSocks5ProxyPort()
    {
        return SFSecuritySDK.getSocks5ProxyPort();
    }

    @Override
    public void enableDebugLog(boolean enabled)
    {
        SFSecuritySDK.enableDebugLog(enabled);
    }

    /**
     * Does nothing before initSDK. The result reaches the app through the logout forwarder.
     */
    @Override
    public synchronized void logout() {
        SFLogN.info(TAG, "logout called");
        if (mSecuritySDK != null) {
            mSecuritySDK.logout();
        }
    }

    /**
     * Cancels every stage that might be running: server detection first, then line selection, then
     * the inner auth request.
     */
    @Override
    public synchronized void cancelAuth() {
        SFLogN.info(TAG, "cancelAuth called");
        cancelServerSelect(); // 取消SFServerSelector的请求
        if (mSecuritySDK != null) {
            mSecuritySDK.getLineEntry().cancel(); // 取消SelectLine请求；
            mSecuritySDK.cancel(); // 取消后台认证请求
        }
    }

    /**
     * Null is accepted and clears the listener. The same listener is also handed to both handlers
     * when they exist, and callbacks read this field when they fire, not when they were raised.
     */
    @Override
    public synchronized void setAuthResultListener(SFAuthResultListener listener) {
        if (listener == null) {
            SFLogN.info(TAG, "setAuthResultListener null");
        } else {
            SFLogN.info(TAG, "setAuthResultListener ok");
        }
        if (this.mRandCodeHandler != null) {
            this.mRandCodeHandler.Garsadex_a(listener);
        }
        if (this.mTrustTerminalHandler != null) {
            this.mTrustTerminalHandler.Garsadex_a(listener);
        }
        this.mAuthResultListener = listener;
    }

    /**
     * The value is cached for replay into a rebuilt inner SDK. Before initSDK the method returns
     * true without validating anything.
     */
    @Override
    public synchronized boolean setNetworkWhitelist(String whitelist) {
        SFLogN.info(TAG, "setNetworkWhitelist called");
        this.mNetworkWhitelist = whitelist;
        if (mSecuritySDK != null) {
            return mSecuritySDK.setNetworkWhitelist(whitelist);
        } else {
            // Only a non-empty whitelist is replayed by reinitSecuritySdk, so an empty string set
            // here is never passed to a later inner SDK.
            return true;
        }
    }

    @Override
    public synchronized void setAppLaunchListener(SFLaunchEntry.SFAppLaunchListener listener) {
        SFLogN.info(TAG, "setAppLaunchListener called");
        if (listener == null) {
            SFLogN.warn2(TAG, "setAppLaunchListener is null", "");
        }
        this.mAppLaunchListener = listener;
    }

    /**
     * A null listener is ignored. Because a Set is used, registering the same listener twice still
     * gives it one callback per logout.
     */
    @Override
    public synchronized void registerLogoutListener(SFLogoutListener listener) {
        if (listener == null) {
            SFLogN.warn2(TAG, "listener is null", "");
            return;
        }
        SFLogN.info(TAG, "registerLogoutListener called, litener " + listener);
        // Added under the wrapper lock that the logout forwarder takes while it snapshots the set.
        mLogoutListeners.add(listener);
    }

    /**
     * Removal takes effect for the next logout. A logout already being delivered uses its snapshot
     * taken earlier.
     */
    @Override
    public synchronized void unregisterLogoutListener(SFLogoutListener listener) {
        if (listener == null) {
            SFLogN.warn2(TAG, "listener is null", "");
            return;
        }
        SFLogN.info(TAG, "unregisterLogoutListener called, litener " + listener);
        mLogoutListeners.remove(listener);
    }

    @Override
    public synchronized void clearLogoutListeners() {
        SFLogN.info(TAG, "clearLogoutListeners called");
        mLogoutListeners.clear();
    }

    /**
     * Both arrays are cached for replay into a rebuilt inner SDK, which happens when at least one
     * of them is non-null.
     */
    @Override
    public synchronized void setWhiteAppList(String[] packageList, String[] signatureList) {
        SFLogN.info(TAG, "setWhiteAppList called");
        this.mWhiteAppList = packageList;
        this.mWhiteSignatureList = signatureList;
        if (mSecuritySDK != null) {
            mSecuritySDK.setWhiteAppList(packageList, signatureList);
        }
    }

    /**
     * Returns the same array that was passed in, or null if none was set.
     */
    @Override
    public synchronized String[] getWhiteAppList() {
        SFLogN.info(TAG, "getWhiteAppList called");
        return mWhiteAppList;
    }

    @Override
    public synchronized String[] getWhiteSignatureList() {
        SFLogN.info(TAG, "getWhiteSignatureList called");
        return mWhiteSignatureList;
    }

    @Override
    public synchronized void setGenericNotificationListener(SFGenericNotificationListener listener) {
        if (listener == null) {
            SFLogN.info(TAG, "setGenericNotificationListener null");
        } else {
            SFLogN.info(TAG, "setGenericNotificationListener ok");
        }
        mNotificationListener = listener;
    }

    /**
     * Stores the listener that the upload-log forwarder reads when an event arrives. Null silences
     * those events.
     */
    @Override
    public void setUploadLogListener(SFUploadLogListener listener) {
        if (listener == null) {
            SFLogN.info(TAG, "setUploadLogListener null");
        } else {
            SFLogN.info(TAG, "setUploadLogListener ok");
        }
        mUploadLogListener = listener;
    }

    /**
     * Private: it is set only through commonHttpsRequest just before that request starts, and read
     * by the HTTPS forwarder.
     */
    private synchronized void setCommonHttpsListener(SFCommonHttpsRequestListener listener) {
        if (listener == null) {
            SFLogN.info(TAG, "setCommonHttpsRequestListener null");
        } else {
            SFLogN.info(TAG, "setCommonHttpsRequestListener ok");
        }
        mCommonHttpsRequestListener = listener;
    }

    /**
     * The listener receives status changes, tunnel start finish and tunnel exit. Null silences all
     * three.
     */
    @Override
    public synchronized void setTunnelStatusListener(SFTunnelStatusListener listener) {
        SFLogN.info(TAG, "setTunnelStatusListener called");
        if (listener == null) {
            SFLogN.warn2(TAG, "setTunnelStatusListener is null", "");
        }
        mTunnelStatusListener = listener;
    }

    /**
     * Returns false before initSDK. Otherwise it returns whatever the inner SDK reports.
     */
    @Override
    public synchronized boolean startAutoTicket() {
        SFLogN.info(TAG, "startAutoTicket called");
        if (mSecuritySDK != null) {
            return mSecuritySDK.startAutoTicket();
        } else {
            SFLogN.warn2(TAG, "startAutoTicket called failed", "internal sdk is not initialized");
            return false;
        }
    }

    /**
     * The certificate path and password travel as auth params under fixed keys, through the
     * type-based route with LoginAuth mode.
     */
    @Override
    public void startCertAuth(String inputUrl, String certPath, String certPwd) {
        Map<String, String> authParams = new HashMap<String, String>();
        authParams.put("svpn_cert_path", certPath);
        authParams.put("svpn_cert_password", certPwd);

        startPrimaryAuthType(inputUrl, SFAuthType.AUTH_TYPE_CERTIFICATE, authParams, SFAuthMode.LoginAuth);
    }

    /**
     * Session login. Unlike the other start methods, it needs the inner SDK up front and removes
     * whitespace from the URL and converts it to ASCII before validating.
     */
    @Override
    public void startSessionAuth(String inputUrl, String session) {
        String encodedSession;
        // Returns without any callback when initSDK has not run.
        if (mSecuritySDK == null) {
            SFLogN.warn2(TAG, "startSessionAuth called failed", "internal sdk is not initialized");
            return;
        }
        // Whitespace is removed from anywhere in the string, and IDN.toASCII then turns non-ASCII
        // labels into their ASCII-compatible form.
        inputUrl = normalizeUrl(inputUrl);
        inputUrl = IDN.toASCII(stripWhitespace(inputUrl));
        /**
         * 过滤输入的URL，进行校验一次。
         * */
        SFLogN.info(TAG, "startSessionAuth call, url:" + inputUrl);
        if (!isValidUrl(inputUrl)) {
            SFLogN.error2(TAG, "startSessionAuth failed", "invalid url");
            // 告知上层接入配置有误
            dispatchAuthFailed(new SFBaseMessage(SFErrorCode.SF_ERROR_ADDRESS_FORMAT.value(),
                    "接入地址格式有误",
                    ""));
            return;
        }

        // The session is encoded with the key from getSessionSecret. getSession decodes with the
        // same key.
        encodedSession = new com.garsadex.sdk.device.utils.Garsadex_b(getSessionSecret()).Garsadex_a(session);
        // An empty encoding is reported to the app as SF_ERROR_SESSION_INVALID, and, as with every
        // dispatched failure, the saved server state is reset.
        if (TextUtils.isEmpty(encodedSession)) {
            SFLogN.error2(TAG, "startSessionAuth failed", "session is empty.");
            dispatchAuthFailed(new SFBaseMessage(SFErrorCode.SF_ERROR_SESSION_INVALID.value(), "session错误！", ""));
            return;
        }

        SFLogN.info(TAG, "startSessionAuth called");

        this.mInputUrl = inputUrl;
        this.mAuthType = SFAuthType.AUTH_TYPE_SESSION;
        this.mAuthMode = SFAuthMode.LoginAuth;
        // The flag is set, but startAuthNow tests the session type first, so this request always
        // takes the session branch, which uses mInputUrl rather than the line URL.
        this.mUsingAuthType = true;
        this.mAuthParams = new HashMap<>();
        this.mAuthParams.put("svpn_session", encodedSession);

        // Routing precedence: server detection when needed, otherwise line selection when the
        // cached line differs, otherwise direct auth.
        if (shouldSelectServer()) {
            SFLogN.info(TAG, "startSelectServer now");
            startSelectServer(inputUrl);
        } else if (shouldSelectLine(inputUrl)) {
            SFLogN.info(TAG, "startSelectLine now");
            startSelectLine(inputUrl);
        } else {
            startAuthNow();
        }
    }

    /**
     * Path-based login. The user content string travels under a single key, and null becomes an
     * empty string.
     */
    @Override
    public void startPrimaryAuth(String inputUrl, String authPath, String userContentStr) {
        Map<String, String> userContent = new HashMap<String, String>();
        userContent.put("kAuthKeyUserContentData", userContentStr != null ? userContentStr : "");

        startPrimaryAuthPath(inputUrl, authPath, userContent, SFAuthMode.LoginAuth);
    }


    /**
     * Username and password travel as auth params under fixed keys, through the type-based route
     * with LoginAuth mode.
     */
    @Override
    public void startPasswordAuth(String inputUrl, String userName, String pwd) {
        Map<String, String> authParams = new HashMap<String, String>();
        authParams.put("svpn_name", userName);
        authParams.put("svpn_password", pwd);

        startPrimaryAuthType(inputUrl, SFAuthType.AUTH_TYPE_PASSWORD, authParams, SFAuthMode.LoginAuth);
    }


    /**
     * Starts the SMS-first login with only the phone number. The mode PrimarySmsAuth is passed on
     * to the inner auth.
     */
    @Override
    public void startPrimarySmsAuth(String inputUrl, String phoneNum) {
        Map<String, String> authParams = new HashMap<String, String>();
        authParams.put("sms_phone", phoneNum);

        startPrimaryAuthType(inputUrl, SFAuthType.AUTH_TYPE_PRIMARY_SMS_PRE, authParams, SFAuthMode.PrimarySmsAuth);
    }


    /**
     * Goes straight to the inner auth entry, without URL checks or routing, so it relies on the
     * session that an earlier primary auth started. Before initSDK it only logs.
     */
    @Override
    public synchronized void doSecondaryAuth(SFAuthType authType, Map<String, String> authParams) {
        SFLogN.info(TAG, "doSecondaryAuth called, authType: " + authType);
        SFSecuritySDK securitySDK = mSecuritySDK;
        if (securitySDK != null) {
            securitySDK.getAuthEntry().doSecondaryAuth(authType, authParams);
        } else {
            SFLogN.warn2(TAG, "doSecondaryAuth called failed", "internal sdk is not initialized");
        }
    }

    /**
     * True only when the current type is SDP. Before initSDK the type is UNKNOWN, so it returns
     * false.
     */
    @Override
    public boolean isSDPServer() {
        return this.mCurrentSdkType != null && this.mCurrentSdkType == SFSDKType.SDK_TYPE_SDP;
    }

    /**
     * Returns false before initSDK. Otherwise it is true only when the inner rescue result is
     * RescueOn.
     */
    @Override
    public boolean isInRescueState() {
        if (mSecuritySDK == null) {
            SFLogN.warn2(TAG, "isInRescueState called failed", "internal sdk is not initialized");
            return false;
        }
        boolean rescueOn = SFRescueDetectState.RescueOn == this.mSecuritySDK.getAuthEntry()
                .getRescueResult();
        SFLogN.info(TAG, "isInRescueState: " + rescueOn);
        return rescueOn;
    }


    /**
     * Uses a fixed login path and passes the OAuth parameters unchanged as auth params.
     */
    @Override
    public void startThirdAuth(String inputUrl, Map<String, String> oauthParams)
    {
        startPrimaryAuthPath(inputUrl, "/por/login_dingtalk.csp", oauthParams, SFAuthMode.LoginAuth);
    }


    @Override
    public void startExclusiveDingTalkAuth(String inputUrl, Map<String, String> oauthParams)
    {
        SFLogN.info(TAG, "startExclusiveDingTalkAuth called");
        startPrimaryAuthType(inputUrl, SFAuthType.AUTH_TYPE_EXDINGTALK, oauthParams, SFAuthMode.LoginAuth);
    }


    /**
     * Starts the forgot-password flow with no params at all, in ForgetPwdAuth mode.
     */
    @Override
    public void startPrimaryForgetPwdAuth(String inputUrl)
    {
        HashMap<String, String> forgetPwdAuthParams = new HashMap<String, String>();
        startPrimaryAuthType(inputUrl, SFAuthType.AUTH_TYPE_FORGET_PWD_PRE, forgetPwdAuthParams, SFAuthMode.ForgetPwdAuth);
    }

    /**
     * Before initSDK it returns without calling the listener, so callers get no result in that
     * case.
     */
    @Override
    public void resetPassword(String authId, String password, SFResetPasswordListener listener) {
        SFSecuritySDK securitySDK = mSecuritySDK;
        if (securitySDK == null) {
            SFLogN.warn2(TAG, "resetPassword called failed", "internal sdk is not initialized");
            return;
        }
        securitySDK.resetPassword(authId, password, listener);
    }

    @Override
    public boolean allowResetPassword() {
        SFSecuritySDK securitySDK = mSecuritySDK;
        if (securitySDK == null) {
            SFLogN.warn2(TAG, "allowResetPassword called failed", "internal sdk is not initialized");
            return false;
        }
        return securitySDK.allowResetPassword();
    }

    @Override
    public void regetRandCode(SFRegetRandCodeListener listener)
    {
        SFSecuritySDK securitySDK = mSecuritySDK;
        if(securitySDK == null) {
            SFLogN.warn2(TAG, "regetRandCode called failed", "internal sdk is not initialized");
            return;
        }
        securitySDK.getAuthEntry().reGetRandCode(listener);
    }



    @Override
    public void regetSmsCode(SFRegetSmsListener listener)
    {
        SFSecuritySDK securitySDK = mSecuritySDK;
        if(securitySDK == null) {
            SFLogN.warn2(TAG, "regetSmsCode called failed", "internal sdk is not initialized");
            return;
        }
        securitySDK.getAuthEntry().reGetSmsCode(listener);
    }

    @Override
    public void regetSmsCodeWidthAuthId(String authId, SFRegetSmsListener listener) {
        SFSecuritySDK securitySDK = mSecuritySDK;

        if (securitySDK == null) {
            SFLogN.warn2(TAG, "regetSmsCode called failed", "internal sdk is not initialized");
            return;
        }
        securitySDK.getAuthEntry().reGetSmsCodeWithAuthId(authId, listener);
    }

    /**
     * Runs a password auth whose failures go to the given HTTPS listener and not to the auth
     * listener, because dispatchAuthFailed checks for CommonHttpsAuth mode.
     */
    @Override
    public void commonHttpsRequest(String inputUrl, String username, String pwd, SFCommonHttpsRequestListener listener) {

        SFSecuritySDK securitySDK = mSecuritySDK;
        if (securitySDK == null) {
            SFLogN.warn2(TAG, "commonHttpsRequest called failed", "internal sdk is not initialized");
            return;
        }
        // Set before the request starts so an immediate failure, such as an invalid URL, already
        // reaches this listener.
        setCommonHttpsListener(listener);

        Map<String, String> authParams = new HashMap<String, String>();
        /**
         * 设置用户名
         * */
        authParams.put("svpn_name", username);
        /**
         * 设置密码
         * */
        authParams.put("svpn_password", pwd);
        startPrimaryAuthType(inputUrl, SFAuthType.AUTH_TYPE_PASSWORD, authParams, SFAuthMode.CommonHttpsAuth);
    }

    @Override
    public void setTrustDeviceListener(SFTrustDeviceListener listener) {
        if (listener == null) {
            SFLogN.info(TAG, "setAuthResultListener null");
        } else {
            SFLogN.info(TAG, "setAuthResultListener ok");
        }
        mTrustDeviceListener = listener;
    }

    /**
     * Returns an empty string before initSDK or when the inner SDK has no session.
     */
    @Override
    public String getSession()
    {
        SFSecuritySDK securitySDK = mSecuritySDK;
        if (securitySDK == null) {
            SFLogN.warn2(TAG, "getSession called failed", "internal sdk is not initialized");
            return "";
        }
        String session = securitySDK.getSession();
        if (!TextUtils.isEmpty(session)) {
            SFLogN.warn(TAG,"getSession is ok");
            // Decodes with the same key that startSessionAuth encodes with.
            return new com.garsadex.sdk.device.utils.Garsadex_b(getSessionSecret()).Garsadex_b(session);
        }
        SFLogN.warn(TAG,"getSession empty");
        return "";
    }

    /**
     * Before initSDK, or with a null listener, it only logs and makes no callback.
     */
    @Override
    public void getPswStrategy(SFGetPswStrategyListener listener) {
        SFSecuritySDK securitySDK = mSecuritySDK;
        if (securitySDK == null) {
            SFLogN.warn2(TAG, "getPswStrategy called failed", "internal sdk is not initialized");
            return;
        }
        if (listener == null) {
            SFLogN.warn2(TAG, "getPswStrategy called failed", "SFGetPswStrategyListener is null");
            return;
        }

        securitySDK.getPswStrategy(listener);
    }

    /**
     * 公共接口实现
     */
    @Override
    public boolean needProcess(String randCode) {
        // Returns false for an empty code or before initSDK, and does not consult the inner SDK in
        // either case.
        SFSecuritySDK securitySDK = mSecuritySDK;
        if (securitySDK == null || TextUtils.isEmpty(randCode)) {
            SFLogN.warn2(TAG, "needProcess called failed", "maybe randCode is empty:" + randCode);
            return false;
        }
        return securitySDK.needProcess(randCode);
    }

    /**
     * Static, so it works without an inner SDK instance.
     */
    @Override
    public String packLog(String appName) {
        return SFSecuritySDK.packLog(appName);
    }

    /**
     * Does nothing for an empty log URL or before initSDK.
     */
    @Override
    public void reUploadLog(String logUrl) {
        SFSecuritySDK securitySDK = mSecuritySDK;
        if (securitySDK == null || TextUtils.isEmpty(logUrl)) {
            SFLogN.warn2(TAG, "reUploadLog called failed", "maybe conetnt is empty:" + logUrl);
            return;
        }
        securitySDK.reUploadLog(logUrl);
    }

    @Override
    public void refuseUploadLog(String appName) {
        SFSecuritySDK securitySDK = mSecuritySDK;
        if (securitySDK == null || TextUtils.isEmpty(appName)) {
            SFLogN.warn2(TAG, "refuseUploadLog called failed", "maybe conetnt is empty:" + appName);
            return;
        }
        securitySDK.refuseUploadLog(appName);
    }

    /**
     * Progress and results arrive through the upload-log forwarder, which posts them to the main
     * thread.
     */
    @Override
    public void uploadLog(String appName) {
        SFSecuritySDK securitySDK = mSecuritySDK;
        if (securitySDK == null) {
            SFLogN.warn2(TAG, "uploadLog called failed", "internal sdk is not initialized");
            return;
        }
        securitySDK.uploadLog(appName);
    }

    /**
     * Delegates to the inner sandbox entry. Returns false before initSDK.
     */
    @Override
    public boolean updateConfig(String config) {
        SFLogN.info(TAG, "updateConfig called");
        SFSecuritySDK securitySDK = mSecuritySDK;
        if (securitySDK == null) {
            SFLogN.warn2(TAG, "updateConfig called failed", "internal sdk is not initialized");
            return false;
        }
        return securitySDK.getSandboxEntry().updateConfig(config);
    }

    @Override
    public boolean updatePolicy(String policy) {
        SFLogN.info(TAG, "updatePolicy called");
        SFSecuritySDK securitySDK = mSecuritySDK;
        if (securitySDK == null) {
            SFLogN.warn2(TAG, "updatePolicy called failed", "internal sdk is not initialized");
            return false;
        }
        return securitySDK.getSandboxEntry().updatePolicy(policy);
    }

    /*
     * Private Implements
     */

    private void cancelServerSelect() {
        // Cancels any running detection, releases the selector and drops the reference, so the
        // next detection starts with a fresh selector. It is called from cancelAuth,
        // destroyInnerSdk and startSelectServer.
        SFServerSelector selector = mServerSelector;
        if (selector != null) {
            selector.cancel();
            mServerSelector.destoryInstance();
            mServerSelector = null;
        }
    }

    /**
     * Returns an empty string when nothing was saved, and null only when the stored value is not a
     * String.
     */
    private String getLastInputUrl() {
        Object result = SPUtil.get("SP_LAST_SERVER_INPUT_URL", "");
        if (result instanceof String) {
            return (String) result;
        }
        return null;
    }

    /**
     * Written after a detection result and after online success, and reset to an empty string by
     * resetServerState.
     */
    private void saveLastInputUrl(String url) {
        SPUtil.put("SP_LAST_SERVER_INPUT_URL", url);
    }

    /**
     * Detaches the line, auth, logout, online, launch, online init-check, upload-log and HTTPS
     * forwarders from the current inner SDK. The other forwarders attached in registerSdkListeners
     * are not detached here.
     */
    private void unregisterSdkListeners() {
        SFSecuritySDK securitySDK = mSecuritySDK;
        if (securitySDK != null) {
            securitySDK.unRegisterLineResultListener(mLineResultForwarder);
            securitySDK.setAuthResultListener(null);
            securitySDK.setLogoutListener(null);
            securitySDK.setOnlineListener(null);
            securitySDK.getLaunchEntry().setAppLaunchListener(null);
            securitySDK.getOnlineEntry().setSFSdkInitCheckListener(null);
            securitySDK.setUploadLogListener(null);
            securitySDK.setCommonHttpsRequestListener(null);
        }
    }

    /**
     * Teardown order: detach the forwarders, stop detection, then release the inner SDK.
     */
    private void destroyInnerSdk() {
        unregisterSdkListeners();
        cancelServerSelect();

        // The field is nulled before cancel and unInit run, so code that checks for an instance
        // while holding the lock never sees one that is being torn down.
        synchronized (this) {
            SFSecuritySDK securitySDK = mSecuritySDK;
            if (securitySDK != null) {
                this.mSecuritySDK = null;
                securitySDK.cancel();
                securitySDK.unInit();
            }
        }
    }

    /**
     * Builds the inner SDK for currentSdkType. With an existing instance of the same type it
     * returns. For example, existing SDP and a call with VPN destroy the old instance and build a
     * VPN one, while a call with VPN and VPN does nothing. With no instance, lastSdkType is
     * ignored.
     */
    private synchronized void reinitSecuritySdk(SFSDKType lastSdkType, SFSDKType currentSdkType) {
        SFLogN.info(TAG, "init SecuritySDK lastType:" + lastSdkType + ",currentType:" + currentSdkType);
        // The existing instance decides whether teardown is needed, and the type pair decides
        // whether a rebuild happens at all.
        if (mSecuritySDK != null) {
            if (lastSdkType == currentSdkType) {
                SFLogN.info(TAG, "init SecuritySDK lastType and currentType are equal");
                return;
            }
            SFLogN.info(TAG, "init SecuritySDK lastType and currentType are not equal，destroy last inner sdk");

            // Caches and receivers tied to the old instance are cleared before it is destroyed.
            StoreInfoManager.getInstance().clearCache();
            DeviceIdCacheManager.getInstance().clearCache();
            SFCommonReceiverManager.getInstance().unregisterAllReceiver();

            destroyInnerSdk();
        }

        SFLogN.info(TAG, "mSdkMode: " + mSdkMode + "  mSdkFlags: " + mSdkFlags);
        // The new instance is passed to SFSecuritySDKFactory before initSDK runs on it.
        mSecuritySDK = new SFSecuritySDK();
        SFSecuritySDKFactory.getInstance().updateSecuritySDK(mSecuritySDK);
        mSecuritySDK.initSDK(mAppContext, currentSdkType, mSdkMode, mSdkFlags, mSdkExtras);

        // Forwarders are attached right after init, so events from the new instance reach the app
        // listeners stored in this wrapper.
        registerSdkListeners();

        // Replays every cached option in turn, since the new instance starts without them.
        if (!mSdkOptions.isEmpty()) {
            for (Map.Entry<SFSDKOptions, String> entry : mSdkOptions.entrySet()) {
                mSecuritySDK.setOption(entry.getKey(), entry.getValue());
            }
        }
        if (mWhiteAppList != null || mWhiteSignatureList != null) {
            mSecuritySDK.setWhiteAppList(mWhiteAppList, mWhiteSignatureList);
        }
        // An empty or null network whitelist is not replayed.
        if (!TextUtils.isEmpty(mNetworkWhitelist)) {
            mSecuritySDK.setNetworkWhitelist(mNetworkWhitelist);
        }
    }

    private synchronized SFSDKType resolveInputServerType(int sdkFlags) {
        // Two bits select the type. Only 0x20000 gives SDP, only 0x10000 gives VPN, and both or
        // neither give UNKNOWN, which lets initSDK fall back to the saved type.
        SFSDKType inputServerType = SFSDKType.SDK_TYPE_UNKNOWN;

        // 0x20000: SDP 模式, 0x10000: VPN 模式
        if ((0x20000 & sdkFlags) != 0
                && (0x10000 & sdkFlags) != 0) {
            /*
             * illegal. can not support both sdp and vpn mode.
             * Unified treatment is unknown
             */
            SFLogN.info(TAG, "The VPN and SDP types are set simultaneously, so inputServerType is reset to SDK_TYPE_UNKNOWN");
        } else if ((0x20000 & sdkFlags) != 0) {
            inputServerType = SFSDKType.SDK_TYPE_SDP;
        } else if ((0x10000 & sdkFlags) != 0) {
            inputServerType = SFSDKType.SDK_TYPE_VPN;
        }
        SFLogN.info(TAG, "inputServerType is " + inputServerType);
        return inputServerType;
    }

    /**
     * Server detection runs only when no type was forced by the flags and the input URL differs
     * from the one saved after the last detection or online success.
     */
    private synchronized boolean shouldSelectServer() {
        /**
         * 输入的类型不是未知，那么就可以直接进行SelectLine了
         * */
        if (mInputSdkType != SFSDKType.SDK_TYPE_UNKNOWN) {
            SFLogN.info(TAG, "should not SelectServer, mInputSdkType is " + mInputSdkType);
            return false;
        }
        /**
         * 如果存储的上一次的，和这一次的参数一样，也可以不进行,因为上一次你只要进行了SelectServer成功，就一定会缓存URL
         * */
        String lastInputUrl = getLastInputUrl();
        // For example, when the saved URL equals this input and a type is known, detection is
        // skipped. A first login, or one after a failure reset, has a saved empty string, which
        // differs from the input, so detection runs.
        if (mCurrentSdkType != SFSDKType.SDK_TYPE_UNKNOWN && TextUtils.equals(mInputUrl, lastInputUrl)) {
            SFLogN.info(TAG, "should not SelectServer, lastInputUrl equal currentInputUrl");
            return false;
        }
        SFLogN.info(TAG, "shouldSelectServer called");
        return true;
    }

    /**
     * Detects the server type for the URL, then rebuilds the inner SDK if needed and continues
     * into line selection or auth.
     */
    private synchronized void startSelectServer(final String inputUrl) {
        // Cancelling first means only the newest request's callback can continue the flow.
        cancelServerSelect(); // 先取消上一次服务器选择

        // The callback runs under the wrapper lock, so updating the type, rebuilding and starting
        // the next stage happen as one step relative to app calls.
        mServerSelector = SFServerSelector.create(inputUrl, new SFServerSelector.Callback() {
            @Override
            public void onResult(SFBaseMessage result, ServerInfo server) {
                synchronized (SecuritySdkWrapper.this) {
                    /**
                     * 服务器识别失败
                     * */
                    if (server == null || server.type == SFSDKType.SDK_TYPE_UNKNOWN) {
                        // A missing server or an unknown type is reported as an auth failure with
                        // the selector's message.
                        SFLogN.error2(TAG, "start SelectServer failed", result.toString());
                        dispatchAuthFailed(result);
                        return;
                    }
                    /**
                     * 缓存一下，当前的服务器识别的类型
                     * */
                    SFSDKType lastSdkType = mCurrentSdkType;
                    // The old type is kept in lastSdkType so the rebuild below can tell whether
                    // the type changed.
                    mCurrentSdkType = server.type;
                    /**
                     * 保存一次
                     * */
                    SFServerSelector.setLastServerType(mCurrentSdkType);

                    /*
                     * cache input server url for server type
                     */
                    saveLastInputUrl(inputUrl);

                    /**
                     * 缓存服务器的类型，但是上一次的类型和这一次的类型判断一下，如果不一样，那么就个Line，设置NULL
                     * */
                    if (lastSdkType != mCurrentSdkType) {
                        // A line chosen for the previous type is discarded, which makes
                        // shouldSelectLine return true for the new instance.
                        mLineUrl = null;
                    }

                    SFLogN.info(TAG, "start SelectServer onResult called, mSdkType:"
                            + mCurrentSdkType + ",url:" + inputUrl + ",lastSdkType: " + SFServerSelector.getLastServerType());
                    // Has no effect when the type is unchanged and an inner SDK already exists.
                    reinitSecuritySdk(lastSdkType, mCurrentSdkType);

                    // Uses the URL the selector reports, which may differ from the URL the caller
                    // entered.
                    if (shouldSelectLine(server.inputUrl)) {
                        startSelectLine(server.inputUrl);
                    } else {
                        startAuthNow();
                    }
                }
            }
        });

        // When create returns null, no detection runs and no callback follows.
        if (mServerSelector != null) {
            // 超时时间（秒）
            mServerSelector.execute(15);
        }
    }

    /**
     * Precondition: mSecuritySDK is non-null. It reads the request fields stored by the start*
     * methods.
     */
    private synchronized void startAuthNow() {
        /*
         * use auth type will not contain authPath
         */
        if (mAuthType == SFAuthType.AUTH_TYPE_SESSION) {
            // Session auth goes to the inner SDK with the input URL, not a selected line.
            mSecuritySDK.startSessionAuth(mInputUrl, mAuthParams.get("svpn_session"));
        } else if (mUsingAuthType) {
            // Type-based and path-based requests both use the selected line URL, which after a
            // rescue result is the input URL itself.
            mSecuritySDK.getAuthEntry().startPrimaryAuth(mLineUrl, mAuthType, mAuthParams, mAuthMode);
        } else {
            mSecuritySDK.getAuthEntry().startPrimaryAuth(mLineUrl, mAuthPath, mAuthParams, mAuthMode);
        }
    }

    /**
     * The result comes back through mLineResultForwarder, which either starts auth or dispatches
     * the failure.
     */
    private synchronized void startSelectLine(String inputUrl) {
        SFLogN.info(TAG, "startSelectLine called, inputUrl: " + inputUrl);
        this.mSecuritySDK.getLineEntry().startSelectLine(inputUrl);
    }

    /**
     * Static check, usable before initSDK, which delegates to SFSecuritySDK.
     */
    public static boolean isSpaSeedExist(String url) {
        SFLogN.info(TAG, "isSpaSeedExist called, url: " + url);
        return SFSecuritySDK.isSpaSeedExist(url);
    }

    /**
     * Accepts any URL that java.net.URL can parse, unless it gives an explicit port of 0 or above
     * 65535.
     */
    private boolean isValidUrl(String inputUrl) {
        if (TextUtils.isEmpty(inputUrl)) {
            SFLogN.error2(TAG, "invalid url format", "url is empty");
            return false;
        }

        String lowercaseUrl = inputUrl.toLowerCase();

        try {
            // An unknown scheme or otherwise malformed text throws MalformedURLException, caught
            // below.
            URL url = new URL(lowercaseUrl);

            // getPort returns -1 when no port is written, so a URL without a port passes, while
            // one ending in ":0" fails.
            if (url.getPort() == 0 || url.getPort() > 65535) {
                SFLogN.error2(TAG, "invalid url port", "url: " + inputUrl);
                return false;
            }

            return true;
        } catch (MalformedURLException e) {
            SFLogN.error2(TAG, "invalid url format", "url: " + inputUrl);
            return false;
        }
    }

    /**
     * Lowercases the whole string, path included, and adds an https scheme when neither http nor
     * https is present. Null or empty input becomes an empty string, which isValidUrl rejects.
     */
    private String normalizeUrl(String inputUrl) {
        if (!TextUtils.isEmpty(inputUrl)) {
            inputUrl = inputUrl.toLowerCase();
            if (!inputUrl.startsWith("https://")
                    && !inputUrl.startsWith("http://")) {
                inputUrl = "https://" + inputUrl;
            }
        } else {
            inputUrl = "";
        }

        return inputUrl;
    }

    /**
     * Forgets the saved type, the saved URL and the line. When the flags did not force a type, the
     * next auth therefore runs both server detection and line selection again.
     */
    private void resetServerState() {
        SFServerSelector.setLastServerType(SFSDKType.SDK_TYPE_UNKNOWN);
        saveLastInputUrl("");
        mLineUrl = null;
    }

    /**
     * Single exit point for failures. The order is: HTTPS mode, then the two handlers, then the
     * app listener, then resetting the saved server state.
     */
    private synchronized void dispatchAuthFailed(final SFBaseMessage message) {
        SFLogN.error2(TAG, "dispatchAuthFailed called", "message: " + message);
        // In CommonHttpsAuth mode the failure goes to the HTTPS listener, and the method returns
        // before resetServerState, so the saved server state survives.
        if (mAuthMode == SFAuthMode.CommonHttpsAuth) {
            mCommonHttpsForwarder.onRequestResult(message);
            return;
        }
        // A failure consumed by either handler also returns early and skips the reset.
        if (mRandCodeHandler != null
                && mRandCodeHandler.Garsadex_a(message)) {
            SFLogN.info(TAG, "dispatchAuthFailed rand is consumer");
            return;
        }
        if (mTrustTerminalHandler != null
                && mTrustTerminalHandler.Garsadex_a(message)) {
            SFLogN.info(TAG, "dispatchAuthFailed trustTermianl is consumer");
            return;
        }
        // When the app listener is missing, only a fatal log is written, but the reset below still
        // runs.
        if (mAuthResultListener == null) {
            SFLogN.fatal("AUTH_LOGOUT_FLOW", "can not callback onAuthFailed", "mAuthResultListener is null",
                    "app will not receive auth failed callback", "check setAuthResultListener has been called and param is not null");
        } else if(isMainThread()) {
            mAuthResultListener.onAuthFailed(message);
        } else {
            // Posted from background threads. The runnable checks the listener again because it
            // may have been cleared before it runs.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mAuthResultListener != null) {
                        mAuthResultListener.onAuthFailed(message);
                    } else {
                        SFLogN.fatal("AUTH_LOGOUT_FLOW", "can not callback onAuthFailed", "mAuthResultListener is null",
                                "app will not receive auth failed callback", "check setAuthResultListener has been called and param is not null");
                    }
                }
            });
        }

        // Runs for every failure that reaches the app path, so the next attempt detects the server
        // and line again.
        resetServerState();
    }

    /**
     * Path-based route shared by startPrimaryAuth and startThirdAuth. Unlike startSessionAuth, it
     * neither removes whitespace from the URL nor converts it with IDN.
     */
    private synchronized void startPrimaryAuthPath(String inputUrl, String authPath,
                                                   Map<String, String> authParams, SFAuthMode authMode) {
        // An invalid URL is reported as SF_ERROR_ADDRESS_FORMAT before any request field is
        // overwritten.
        inputUrl = normalizeUrl(inputUrl);
        if (!isValidUrl(inputUrl)) {
            SFLogN.error2(TAG, "startPrimaryAuth failed", "invalid url");
            // 告知上层接入配置有误
            dispatchAuthFailed(new SFBaseMessage(SFErrorCode.SF_ERROR_ADDRESS_FORMAT.value(), "接入地址格式有误", ""));

            return;
        }

        SFLogN.info(TAG, "startPrimaryAuth called, path:" + authPath);

        // Stored before routing because detection and line selection finish asynchronously and
        // startAuthNow reads these fields then.
        this.mInputUrl = inputUrl;
        this.mAuthPath = authPath;
        this.mAuthParams = authParams;
        this.mAuthMode = authMode;
        this.mUsingAuthType = false;

        // Same precedence as in the other start methods: server detection, then line selection,
        // then direct auth.
        if (shouldSelectServer()) {
            SFLogN.info(TAG, "startSelectServer now");
            startSelectServer(inputUrl);
        } else if (shouldSelectLine(inputUrl)) {
            SFLogN.info(TAG, "startSelectLine now");
            startSelectLine(inputUrl);
        } else {
            startAuthNow();
        }
    }

    /**
     * Type-based route used by the password, certificate, SMS, forgot-password, exclusive OAuth
     * and HTTPS request methods.
     */
    private synchronized void startPrimaryAuthType(String inputUrl, SFAuthType authType,
                                                   Map<String, String> authParams, SFAuthMode authMode) {
        inputUrl = normalizeUrl(inputUrl);
        if (!isValidUrl(inputUrl)) {
            SFLogN.error2(TAG, "startPrimaryAuth failed", "invalid url");
            // 告知上层接入配置有误
            dispatchAuthFailed(new SFBaseMessage(SFErrorCode.SF_ERROR_ADDRESS_FORMAT.value(),
                    "接入地址格式有误", ""));

            return;
        }
        SFLogN.info(TAG, "startPrimaryAuth called, authType:" + authType);

        this.mInputUrl = inputUrl;
        this.mAuthType = authType;
        this.mAuthParams = authParams;
        this.mAuthMode = authMode;
        // Makes startAuthNow call the type-based startPrimaryAuth, unless the stored type is
        // SESSION.
        this.mUsingAuthType = true;

        // Each branch runs while this method holds the wrapper lock, so no other start call can
        // interleave before the request is handed off.
        if (shouldSelectServer()) {
            SFLogN.info(TAG, "startSelectServer now");
            startSelectServer(inputUrl);
        } else if (shouldSelectLine(inputUrl)) {
            SFLogN.info(TAG, "startSelectLine now");
            startSelectLine(inputUrl);
        } else {
            startAuthNow();
        }
    }

    /**
     * Static, so it can be called without calling initSDK first.
     */
    public static void setSpaConfig(String spaConfigInJson, SFSetSpaConfigListener listener) {
        SFLogN.info(TAG, "setSpaConfig called");
        SFSecuritySDK.setSpaConfig(spaConfigInJson, listener);
    }
    /*
     * util
     */

    private static String stripWhitespace(String str) {
        // Null or empty input is returned unchanged.
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        // Removes every whitespace run anywhere in the string, not only at the ends. For example,
        // " a b " becomes "ab".
        return str.replaceAll("\\s+", "").trim();
    }
}
