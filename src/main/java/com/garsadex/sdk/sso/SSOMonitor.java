/*
 * Automates single sign-on inside an Android app in one of two run modes kept in mRunMode. In
 * login mode it replays the stored controls of the item whose id matches the foreground page. In
 * record mode it polls a server every second and answers capture commands with a screenshot plus
 * view-hierarchy JSON. Activity lifecycle, trim-memory and foreground callbacks registered by
 * init() track the foreground activity through a weak reference, restart or stop login per page,
 * and save custom input values on pause. Results from timer threads return as messages to the
 * main-looper MonitorHandler, and the web mode fixed in the constructor decides how web controls
 * are found, acted on and captured.
 */
package com.garsadex.sdk.sso;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.garsadex.sdk.sso.constants.SsoConsts;
import com.garsadex.sdk.utils.SFLogN;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSOMonitor implements SSOVerifyCode.OnVerifyResultListener, Garsadex_g.Garsadex_c,
    com.garsadex.sdk.sso.Garsadex_j.Garsadex_d {
  private static final String TAG = "NewSSOMonitor";
  /**
   * Values taken by switchRunMode; once in record mode the monitor can only move to none, never
   * straight to login.
   */
  public static final int RUN_MODE_NONE = 0;
  public static final int RUN_MODE_LOGIN = 1;
  public static final int RUN_MODE_RECORD = 2;
  /**
   * Chosen once in the constructor; it decides page ids, action performers and the capture path
   * for web content.
   */
  private static final int WEB_SSO_MODE_NONE = 0;
  private static final int WEB_SSO_MODE_WEBVIEW = 1;
  private static final int WEB_SSO_MODE_CHROMIUM = 2;
  /**
   * Message codes handled by MonitorHandler on the main looper.
   */
  private static final int MSG_SERVER_COMMAND = 1;
  private static final int MSG_POST_FAIL = 2;
  private static final int MSG_POST_DELAY_CAPTURE = 3;
  private static final int MSG_TRY_LOGIN = 4;
  /**
   * Fixed delay in ms between the end of one server poll and the start of the next, set up in
   * startRecord.
   */
  private static final int RECORD_CHECK_TIMER_INTERVAL = 1000;
  /**
   * Delay in ms before tryLogin retries a native control whose action failed.
   */
  private static final int LOGIN_CHECK_TIMER_INTERVAL = 1000;
  /**
   * Delay in ms between checks while a WebView capture waits for page hierarchy replies.
   */
  private static final int WEB_SSO_PAGE_RETRY_INTERVAL = 200;
  /**
   * incErrorCount reports a network error only when mConnFailCount exceeds this, so the fourth
   * failure in a row without a clearError triggers it.
   */
  private static final int MAX_CONN_FAIL_COUNT = 3;
  /**
   * Threshold in KB, measured by getBitmapSize as JPEG size, above which screenshots are shrunk at
   * IMAGE_DEFAULT_MIN_SCALE.
   */
  private static final double MAX_BITMAP_SIZE = 500.0;
  /**
   * Lower bound applied to every scale in zoomImage.
   */
  private static final float IMAGE_DEFAULT_MIN_SCALE = 0.5f;
  /**
   * Error states kept in mCurError and shown by showErrorDialog; ERR_NONE shows nothing.
   */
  private static final int ERR_NONE = 0;
  private static final int ERR_RANDCODE = 1;
  private static final int ERR_NET = 2;
  private boolean mInited = false;
  private int mRunMode = RUN_MODE_NONE;
  private boolean mRecording = false;
  private boolean mLogining = false;
  private Application mApp;
  /**
   * Set on resume and pointed at null on pause, never set to null itself after init, so callers
   * dereference it and check only get(); init must run before any lifecycle callback uses it.
   */
  private WeakReference<Activity> mForegroundActivity;
  private int mConnFailCount = 0;
  private int mCurError = ERR_NONE;
  private String mCurErrorMsg = null;
  private ScheduledExecutorService mTimer;
  /**
   * Views found for custom-value controls in performAction, kept so collectNativeControlValue can
   * still read them if the layout no longer yields them; emptied after each collection.
   */
  private HashMap<Garsadex_f, View> mCustomControl = new HashMap<Garsadex_f, View>();
  /**
   * Items for every page, replaced by setSSOInfo and emptied when login mode is left.
   */
  private ArrayList<com.garsadex.sdk.sso.Garsadex_m.Garsadex_c> mSSOInfo = new ArrayList<com.garsadex.sdk.sso.Garsadex_m.Garsadex_c>();
  private SSOVerifyCode mVerify;
  private Garsadex_g mReConn;
  private ProgressDialog mProgDialog;

  /**
   * While set, a resumed activity goes straight to the verify dialog, setSSOInfo is refused and
   * notifyStateChanged reports record mode.
   */
  private boolean mRequestRestartRecording = false;
  private HandlerThread mWorkHandlerThread;
  private Handler mWorkHandler;

  private int mMaxWaitSSOWebPageReadyTime = 5000;//web sso时，ui发送等待webview html更新时间,默认5s

  /**
   * When the app leaves the foreground every item is rewound so login starts again from the first
   * control.
   */
  private final com.garsadex.sdk.sso.Garsadex_i.Foreground.Listener FOREGROUND_LISTENER =
      new com.garsadex.sdk.sso.Garsadex_i.Foreground.Listener() {
        @Override
        public void onBecameForeground() {

        }

        @Override
        public void onBecameBackground() {
          resetAllSSOItems();
        }
      };

  /**
   * Rewinds all items when the UI is hidden and no activity is in the foreground.
   */
  private final ComponentCallbacks2 COMPONENT_CALLBACKS = new ComponentCallbacks2() {
    @Override
    public void onTrimMemory(int level) {
      // Levels below TRIM_MEMORY_UI_HIDDEN do not mean the app's UI went away, so they are
      // ignored.
      if (level < TRIM_MEMORY_UI_HIDDEN) {
        return;
      }
      Activity act = null;
      if (mForegroundActivity != null) {
        act = mForegroundActivity.get();
      }
      // A live foreground activity means the trim came while still visible, so nothing is reset.
      if (act != null) {
        return;
      }
      SFLogN.info(TAG, "into background, reset sso timer");
      resetAllSSOItems();
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }
  };
  private final Application.ActivityLifecycleCallbacks ACTIVITY_MONITOR =
      new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
          // The chromium manager is told of every started activity so it can follow its web
          // content.
          if (mWebSsoMode == WEB_SSO_MODE_CHROMIUM) {
            mChromiumSsoManager.Garsadex_e(activity);
          }
        }

        @Override
        public void onActivityResumed(Activity activity) {
          if (ignoreTheActivity(activity)) { // 某些业务逻辑时，需要忽略的界面
            return;
          }
          SFLogN.info(TAG, "activity:" + activity.getClass().getName());
          mForegroundActivity = new WeakReference<Activity>(activity);
          // 请求重新录制的优先级最高
          if (mRequestRestartRecording && !SSOInfoManager.getInstance().getDataProvider()
              .isHostApplication()) {
            if (mRunMode != RUN_MODE_NONE) {
              if (mVerify != null) {
                mVerify.finish();
              }
              mVerify = null;
            }
            switchRunMode(RUN_MODE_NONE);
            clearError();
            showErrorDialog(activity, ERR_RANDCODE, null);
          } else if (mRunMode == RUN_MODE_RECORD && mCurError != ERR_NONE) {
            showErrorDialog(activity, mCurError, mCurErrorMsg);
          } else {
            // Otherwise, in login mode, login restarts from the first control of the matching page
            // item.
            checkLogin(LoginReason.RESTART_LOGIN);
          }
        }

        @Override
        public void onActivityPaused(Activity activity) {
          if (ignoreTheActivity(activity)) { // 某些业务逻辑时，需要忽略的界面
            return;
          }
          SFLogN.info(TAG, "activity:" + activity.getClass().getName());
          // Pointing the reference at null, rather than nulling the field, keeps every get() call
          // valid while nothing is in the foreground.
          mForegroundActivity = new WeakReference<Activity>(null);
          // Pending login steps are dropped before values are saved, so no queued step types into
          // the page after its values are read.
          stopLogin();
          saveCustomValue(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
      };
  /**
   * Bound to the main looper; timer threads and web callbacks post here so monitor state is
   * changed on the UI thread.
   */
  private MonitorHandler mHandler = new MonitorHandler(Looper.getMainLooper(), this);
  private Garsadex_h mViewHierarchy = new Garsadex_h();
  private final com.garsadex.sdk.sso.web.WebViewSSOMonitor mWebSsoManager =
      com.garsadex.sdk.sso.web.WebViewSSOMonitor.getInstance();
  private final com.garsadex.sdk.sso.Garsadex_j.Garsadex_b mChromiumSsoManager = com.garsadex.sdk.sso.Garsadex_j.Garsadex_b.Garsadex_a();
  private final Garsadex_c mNativeActionPerformer = new Garsadex_d();
  /**
   * Final and set only in the constructor, so it cannot change after the singleton is built.
   */
  private final int mWebSsoMode;

  public static SSOMonitor getInstance() {
    return InstanceHolder.INSTANCE;
  }

  private SSOMonitor() {
    // The chromium check comes first, so it is preferred over plain WebView support when both are
    // available.
    if (com.garsadex.sdk.sso.Garsadex_o.Garsadex_e.Garsadex_a()) {
      mWebSsoMode = WEB_SSO_MODE_CHROMIUM; // 如果内核可用，使用内核进行WebSSO
    } else if (mWebSsoManager.isWebViewSsoEnabled()) {
      mWebSsoMode = WEB_SSO_MODE_WEBVIEW;
    } else {
      mWebSsoMode = WEB_SSO_MODE_NONE;
    }
  }

  /**
   * Later calls do nothing once mInited is set; the web mode decides the hierarchy config flags,
   * and only chromium mode hands the handler and this listener to the chromium manager.
   */
  public void init(Application app) {
    if (mInited) {
      return;
    }
    SFLogN.info(TAG, String.format("init monitor, pid:%d, tid:%d", android.os.Process.myPid(),
        android.os.Process.myTid()));
    mApp = app;
    mForegroundActivity = new WeakReference<Activity>(null);
    Garsadex_h.Garsadex_a vhConfig = new Garsadex_h.Garsadex_a();
    // 根据webview的能力配置 ViewHierarchy
    switch (mWebSsoMode) {
      case WEB_SSO_MODE_CHROMIUM:
        vhConfig.Garsadex_a = true;
        vhConfig.Garsadex_b = false;
        mChromiumSsoManager.Garsadex_a(mHandler, this);
        break;
      case WEB_SSO_MODE_WEBVIEW:
        vhConfig.Garsadex_a = false;
        vhConfig.Garsadex_b = true;
        break;
      case WEB_SSO_MODE_NONE:
      default:
        vhConfig.Garsadex_a = false;
        vhConfig.Garsadex_b = false;
        break;
    }
    initWorkHandler();
    mViewHierarchy.Garsadex_a(vhConfig);
    // Callbacks are registered last, after the hierarchy config is applied, so the first resume
    // sees a configured monitor.
    app.registerActivityLifecycleCallbacks(ACTIVITY_MONITOR);
    app.registerComponentCallbacks(COMPONENT_CALLBACKS);
    com.garsadex.sdk.sso.Garsadex_i.Foreground.getInstance().addListener(FOREGROUND_LISTENER);
    mInited = true;
  }

  /**
   * Disables the old mode, stores the new one, notifies listeners, then enables the new mode; a
   * request for the current mode only re-notifies.
   */
  public void switchRunMode(int mode) {
    if (mRunMode == mode) {
      notifyStateChanged();
      return;
    }
    SFLogN.info(TAG, "switchRunMode:%d-->%d", mRunMode, mode);
    // Example: mRunMode 2 and mode 1 logs and returns with mRunMode still 2; mode 0 is allowed and
    // stops recording.
    if (mRunMode == RUN_MODE_RECORD && mode != RUN_MODE_NONE) {
      // 录制常驻
      SFLogN.info(TAG, "can't switch record mode to login mode");
      return;
    }
    switch (mRunMode) {
      case RUN_MODE_LOGIN:
        enableLogin(false);
        break;
      case RUN_MODE_RECORD:
        enableRecord(false);
        break;
      default:
        // pass
    }
    mRunMode = mode;
    notifyStateChanged();
    switch (mRunMode) {
      case RUN_MODE_LOGIN:
        enableLogin(true);
        break;
      case RUN_MODE_RECORD:
        enableRecord(true);
        break;
      default:
        // pass
    }
  }

  public void notifyOnAuthSuccess(com.garsadex.sdk.sso.Garsadex_m.Garsadex_b ssoInfo) {
    setSSOInfo(ssoInfo);
  }

  public void notifyOnAuthLogout() {
    switchRunMode(RUN_MODE_NONE);
  }

  public void notifyOnSsoInfoUpdated(com.garsadex.sdk.sso.Garsadex_m.Garsadex_b ssoInfo) {
    // Refreshed items are ignored during recording, so a running record session is not switched to
    // login.
    if (mRunMode != RUN_MODE_LOGIN && mRunMode != RUN_MODE_NONE) {
      return;
    }
    setSSOInfo(ssoInfo);
  }

  @Override
  public void onWebContentChanged(String pageId, com.garsadex.sdk.sso.Garsadex_j.Garsadex_g changeType) {
    // A hierarchy change goes through the Garsadex_o() check in tryLogin; any other change restarts
    // the item.
    LoginReason reason = changeType == com.garsadex.sdk.sso.Garsadex_j.Garsadex_g.HIERARCHY ?
        LoginReason.HIERARCHY_CHANGED : LoginReason.RESTART_LOGIN;
    checkLogin(reason);
  }

  @Override
  public void onDataChanged(String pageId, com.garsadex.sdk.sso.web.Garsadex_d node, String newValue) {
    if (mSSOInfo == null || mSSOInfo.isEmpty()) {
      return;
    }
    Garsadex_f control = com.garsadex.sdk.sso.Garsadex_o.Garsadex_c.Garsadex_a(mSSOInfo, node, pageId);
    if (control == null) {
      SFLogN.debug(TAG, "element(%s) not found in custom web control", node.Garsadex_h);
      return;
    }
    String key = control.toString();
    String oldValue = Garsadex_b.Garsadex_c().Garsadex_a(key);
    if (newValue.equals(oldValue)) {
      SFLogN.info(TAG, "custom data has cached!no need update --->"
          + key);
      return;
    }
    SFLogN.info(TAG, "update custom--->" + key);
    // The control keeps its own copy so a later login types the new value without reloading the
    // store.
    control.Garsadex_f(newValue); // 更新本地保存的自定义值
    Garsadex_b.Garsadex_c().Garsadex_b(key, newValue);
  }

  private static class MonitorHandler extends Handler {
    /**
     * A weak reference lets the monitor be collected even while messages are queued; messages
     * arriving afterwards are dropped.
     */
    private WeakReference<SSOMonitor> monitorRef;

    public MonitorHandler(Looper looper, SSOMonitor monitor) {
      super(looper);
      monitorRef = new WeakReference<SSOMonitor>(monitor);
    }

    @Override
    public void handleMessage(Message msg) {
      SSOMonitor monitor = monitorRef.get();
      if (monitor == null) {
        return;
      }
      switch (msg.what) {
        case MSG_SERVER_COMMAND:
          // A new capture command or a post failure drops a pending delayed capture. Other poll
          // results leave a capture that waits on web content queued.
          if (msg.arg1 == 4098) {
            removeMessages(MSG_POST_DELAY_CAPTURE);
          }
          monitor.onServerCommand(msg);
          break;
        // A failed post also cancels a pending delayed capture before the failure toast.
        case MSG_POST_FAIL:
          removeMessages(MSG_POST_DELAY_CAPTURE);
          monitor.onPostFail(msg.arg1, (String) msg.obj);
          break;
        case MSG_POST_DELAY_CAPTURE:
          monitor.onDelayCaptureWebView(msg);
          break;
        case MSG_TRY_LOGIN:
          monitor.tryLogin((LoginTask) msg.obj);
          break;
        default:
          // pass;
      }
    }
  }

  /**
   * Returns true for a null activity, for one the data provider excludes from playback, or for any
   * activity that has the named splash class anywhere in its superclass chain.
   */
  private boolean ignoreTheActivity(Activity activity) {
    if (activity == null) {
      return true;
    }
    if (SSOInfoManager.getInstance().getDataProvider().ignoreActivityForPlayback(activity)) {
      return true;
    }
    for (Class clazz = activity.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
      if (clazz.getName().equals("org.kymjs.aframe.ui.activity.BaseSplash")) {
        return true;
      }
    }
    return false;
  }

  /**
   * In chromium mode the page id also covers the activity's web content, so two web pages in one
   * activity give different ids; other modes use the activity alone.
   */
  private String getCurrentPageId(Activity activity) {
    return com.garsadex.sdk.sso.Garsadex_m.Garsadex_c.Garsadex_a(activity,
        mWebSsoMode == WEB_SSO_MODE_CHROMIUM
            ? com.garsadex.sdk.sso.Garsadex_o.Garsadex_c.Garsadex_c(mChromiumSsoManager.Garsadex_c(activity)) : null);
  }

  /**
   * Starts a login task for the first item whose id equals the current page id; outside login mode
   * or with no foreground activity it only logs.
   */
  private void checkLogin(LoginReason reason) {
    if (mRunMode != RUN_MODE_LOGIN) {
      SFLogN.info(TAG, "checkLogin mRunMode:" + mRunMode);
      return;
    }
    Activity activity = mForegroundActivity.get();
    if (activity == null) {
      SFLogN.info(TAG, "checkLogin activity: null");
      return;
    }
    String pageId = getCurrentPageId(activity);
    for (com.garsadex.sdk.sso.Garsadex_m.Garsadex_c ssoItem : mSSOInfo) {
      if (!TextUtils.equals(pageId, ssoItem.Garsadex_c())) {
        continue;
      }
      startLogin(new LoginTask(reason, ssoItem));
      return;
    }
    SFLogN.info(TAG, "no SSOItem match this page: " + pageId);
  }

  /**
   * Removing pending tasks first means only the latest task runs, even when checkLogin is called
   * twice in a row.
   */
  private void startLogin(LoginTask task) {
    mLogining = true;
    SFLogN.info(TAG, "startLogin, info=" + task);
    mHandler.removeMessages(MSG_TRY_LOGIN);
    mHandler.obtainMessage(MSG_TRY_LOGIN, task).sendToTarget();
  }

  private void stopLogin() {
    if (mLogining) {
      mLogining = false;
      mHandler.removeMessages(MSG_TRY_LOGIN);
    }
  }

  /**
   * Runs one pass of the item's control list on the main thread; a control delay or a native
   * failure re-posts the same task, which then continues where it stopped.
   */
  private void tryLogin(LoginTask task) {
    Activity activity = mForegroundActivity.get();
    if (activity == null) {
      SFLogN.info(TAG, "in background, login aborted");
      return;
    }
    com.garsadex.sdk.sso.Garsadex_m.Garsadex_c ssoItem = task.ssoItem;
    String pageId = getCurrentPageId(activity);
    // The page may have changed while the task waited in the queue, so stale tasks stop here.
    if (!TextUtils.equals(ssoItem.Garsadex_c(), pageId)) {
      SFLogN
          .info(TAG, "currentPageId(%s) != ssoItem.id(%s), login aborted", pageId, ssoItem.Garsadex_c());
      return;
    }
    // RESTART rewinds the item; HIERARCHY rewinds only when Garsadex_o() is true and otherwise
    // stops; CONTINUE keeps the position so the pass resumes after the previous delay.
    if (task.reason == LoginReason.RESTART_LOGIN) {
      ssoItem.Garsadex_l();
    } else if (task.reason == LoginReason.HIERARCHY_CHANGED) {
      if (!ssoItem.Garsadex_o()) {
        SFLogN
            .info(TAG, "Hierarchy Changed, but current page(%s) not need login yet, aborted", pageId);
        return;
      } else { // 需要强制rewind才能继续登录，不能等待当前ssoItem的延时
        ssoItem.Garsadex_l();
      }
    } // else 等待之前的延时
    // Set before any re-post so a later run of this task resumes rather than rewinds.
    task.reason = LoginReason.CONTINUE_LOGIN;
    ssoItem.Garsadex_i();
    while (true) {
      // Garsadex_k() gives the current control and null ends the list; Garsadex_j() advances only
      // after the control was handled or skipped.
      Garsadex_f control = ssoItem.Garsadex_k();
      if (control == null) {
        break;
      }
      // button 不重发
      if ((!control.Garsadex_f().equals("button") || ssoItem.Garsadex_n() && ssoItem.Garsadex_a())
          && !performAction(activity, control)) {
        SFLogN.error(TAG, "action fail,sso ctrl:" + control.Garsadex_k());
        // Web controls wait for onWebContentChanged to start a new pass, while native controls
        // retry the same control after LOGIN_CHECK_TIMER_INTERVAL.
        if (control.Garsadex_h()) {
          // web control优先使用等待webview的更新
          SFLogN.info(TAG, "WebControl, not retry, wait hierarchy changed");
        } else {
          // native control无法判断当前状态，同时要保证一定能登录，需要retry
          SFLogN.info(TAG, "Native Control, retry after " + LOGIN_CHECK_TIMER_INTERVAL);
          Message msg = mHandler.obtainMessage(MSG_TRY_LOGIN, task);
          mHandler.sendMessageDelayed(msg, LOGIN_CHECK_TIMER_INTERVAL);
        }
        return;
      }
      ssoItem.Garsadex_j();
      // A positive delay posts the task and returns; example: 300 resumes the pass 300 ms later at
      // the next control with CONTINUE_LOGIN.
      long delay = control.Garsadex_b();
      if (delay > 0) {
        Message msg = mHandler.obtainMessage(MSG_TRY_LOGIN, task);
        mHandler.sendMessageDelayed(msg, delay);
        return;
      }
    }
    SFLogN.info(TAG, "login finish");
    ssoItem.Garsadex_h();
  }

  /**
   * Outside chromium mode the target view is looked up under the content view and a failed lookup
   * fails the action; in chromium mode the performer gets a null view.
   */
  private boolean performAction(Activity activity, Garsadex_f control) {
    View actionView = null;
    if (mWebSsoMode != WEB_SSO_MODE_CHROMIUM) {
      View content = activity.findViewById(android.R.id.content);
      if (content == null) {
        SFLogN.error(TAG, "find content view fail,id:" + com.garsadex.sdk.sso.Garsadex_m.Garsadex_c.Garsadex_a(activity, null));
        return false;
      }
      actionView = mViewHierarchy.Garsadex_a(content, control);
      if (actionView == null) {
        SFLogN
            .error(TAG, "find view fail,id:" + com.garsadex.sdk.sso.Garsadex_m.Garsadex_c.Garsadex_a(activity, null) + " control:"
                + control + "isWebControl:" + control.Garsadex_h());
        return false;
      } else {

        SFLogN
            .error(TAG, "find view ok,id:" + com.garsadex.sdk.sso.Garsadex_m.Garsadex_c.Garsadex_a(activity, null) + " control:"
                + control + "isWebControl:" + control.Garsadex_h());
        // The view of a custom-value control is kept so its text can be read on pause even if the
        // lookup later fails.
        if (control.Garsadex_l()) { // 保存自定义输入框值 时的状态
          SFLogN.info(TAG, "backup custom value view =" + actionView);
          mCustomControl.put(control, actionView);
        }
      }
    }
    Garsadex_c performer = getActionPerformer(activity, control);
    if (performer != null) {
      return performer.Garsadex_a(activity, control, actionView);
    }
    return false;
  }

  /**
   * Native controls use the native performer; web controls use the WebView hook in WebView mode
   * and the chromium performer in every other mode, none included.
   */
  private Garsadex_c getActionPerformer(Activity activity, Garsadex_f control) {
    if (!control.Garsadex_h()) { // 原生控件
      return mNativeActionPerformer;
    } else {
      if (mWebSsoMode == WEB_SSO_MODE_WEBVIEW) {
        return mWebSsoManager.getSsoHook();
      } else {
        return mChromiumSsoManager.Garsadex_b();
      }
    }
  }

  private void updateCustomValue() {
    Garsadex_b ssoVal = Garsadex_b.Garsadex_c();
    for (com.garsadex.sdk.sso.Garsadex_m.Garsadex_c ssoItem : mSSOInfo) {
      // Only items passing Garsadex_e() are walked. Garsadex_l() is called before and after the
      // walk, as before every other walk of an item's controls.
      if (!ssoItem.Garsadex_e()) {
        continue;
      }
      ssoItem.Garsadex_l();
      while (true) {
        Garsadex_f control = ssoItem.Garsadex_k();
        if (control == null) {
          break;
        }
        ssoItem.Garsadex_j();
        if (!control.Garsadex_l()) {
          continue;
        }
        // Each custom-value control gets the stored value keyed by its toString(), the same key
        // used when saving.
        control.Garsadex_f(ssoVal.Garsadex_a(control.toString()));
      }
      ssoItem.Garsadex_l();
    }
  }

  /**
   * Only in login mode: changed native field values and uncommitted web values are gathered, and
   * the store is persisted once if either produced changes.
   */
  private void saveCustomValue(Activity activity) {
    if (mRunMode == RUN_MODE_LOGIN) {
      Garsadex_b ssoVal = Garsadex_b.Garsadex_c();
      boolean needSave = collectNativeControlValue(activity, ssoVal);
      if (ssoVal.Garsadex_d()) {
        SFLogN.info(TAG, "save uncommitted custom web values!");
        ssoVal.Garsadex_a();
        needSave = true;
      }
      if (needSave) {
        Garsadex_b.Garsadex_c().Garsadex_e();
      }
    }
  }

  private void resetAllSSOItems() {
    if (mSSOInfo != null) {
      for (com.garsadex.sdk.sso.Garsadex_m.Garsadex_c ssoItem : mSSOInfo) {
        ssoItem.Garsadex_l();
        ssoItem.Garsadex_m();
      }
    }
  }

  /**
   * Reads the text of custom-value native controls on the current page's item and stores each
   * value that differs from the stored one; returns whether anything changed.
   */
  private boolean collectNativeControlValue(Activity activity, Garsadex_b ssoVal) {
    boolean needSave = false;
    String pageId = getCurrentPageId(activity);
    com.garsadex.sdk.sso.Garsadex_m.Garsadex_c pageItem = null;
    for (com.garsadex.sdk.sso.Garsadex_m.Garsadex_c ssoItem : mSSOInfo) {
      if (TextUtils.equals(pageId, ssoItem.Garsadex_c())) {
        pageItem = ssoItem;
        break;
      }
    }
    if (pageItem == null) {
      return false;
    }
    View content = activity.findViewById(android.R.id.content);
    if (content == null) {
      return false;
    }
    pageItem.Garsadex_l();
    while (true) {
      Garsadex_f control = pageItem.Garsadex_k();
      if (control == null) {
        break;
      }
      pageItem.Garsadex_j();
      // Web controls are skipped here since their values arrive through onDataChanged.
      if (!control.Garsadex_l() || control.Garsadex_h()) { // 非自定义输入框，或者网页控件
        continue;
      }

      View ctrlView = mViewHierarchy.Garsadex_a(content, control);
      if (ctrlView == null) { // 布局变化，查缓存backup
        SFLogN.error(TAG, "find control fail,id:" + control);
        ctrlView = mCustomControl.get(control);
        if (ctrlView == null) {
          continue;
        } else {
          SFLogN.info(TAG, "find control ok from back view:" + ctrlView);
        }
      }
      String ctrlId = control.toString();
      String oldVal = ssoVal.Garsadex_a(ctrlId);
      // Custom-value native controls are read as EditText, so their views must be EditText
      // instances.
      String newVal = ((EditText) ctrlView).getText().toString();
      // A missing stored value counts as empty; example: stored null with empty text is no change,
      // while text "abc" is stored, copied into the control and sets needSave.
      if (oldVal == null) {
        oldVal = "";
      }
      if (!TextUtils.equals(oldVal, newVal)) {
        ssoVal.Garsadex_a(ctrlId, newVal);
        control.Garsadex_f(newVal); // 更新本地保存的自定义值
        needSave = true;
      }
    }
    // The walk moved the item's position, so it is rewound before a later login pass uses it.
    pageItem.Garsadex_l();
    mCustomControl.clear();
    return needSave;
  }


  /**
   * Enabling loads the value store, fills controls with saved values, rewinds items and starts
   * login on the current page; disabling drops all items, stops login and persists the store.
   */
  private void enableLogin(boolean enable) {
    if (enable && mSSOInfo != null) {
      Garsadex_b.Garsadex_c().Garsadex_a(mApp.getApplicationContext());
      updateCustomValue();
      resetAllSSOItems();
      checkLogin(LoginReason.RESTART_LOGIN);
    } else {
      mSSOInfo.clear();
      stopLogin();
      Garsadex_b.Garsadex_c().Garsadex_e();
    }
  }

  private void enableRecord(boolean enable) {
    clearError();
    if (enable) {
      startRecord();
    } else {
      stopRecord();
    }
  }

  /**
   * Each start creates a new two-thread pool; the first poll runs at once and each later one 1000
   * ms after the previous ends, and the same pool runs postUIInfo.
   */
  private void startRecord() {
    mRecording = true;
    clearError();
    mTimer = Executors.newScheduledThreadPool(2);
    mTimer.scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        fetchServerCommand();
      }
    }, 0, RECORD_CHECK_TIMER_INTERVAL, TimeUnit.MILLISECONDS);
  }

  /**
   * shutdownNow interrupts a poll in flight; results already queued on the handler are dropped
   * because onServerCommand checks mRecording.
   */
  private void stopRecord() {
    mRecording = false;
    if (mTimer != null) {
      mTimer.shutdownNow();
      mTimer = null;
    }

  }

  private void clearError() {
    mConnFailCount = 0;
    mCurError = ERR_NONE;
    mCurErrorMsg = null;
  }

  /**
   * Runs on a timer thread with a blocking poll; the code goes in arg1, and only 4352 adds an
   * error code and message while only 4098 adds a maximum image length.
   */
  private void fetchServerCommand() {
    Garsadex_e post =
        new Garsadex_e(SSOConfig.getString("record_url"), SSOConfig.getString("rand_code"));
    int errCode = post.Garsadex_d();
    Message msg = mHandler.obtainMessage(MSG_SERVER_COMMAND, errCode, 0, null);
    if (errCode == 4352) {
      msg.arg2 = post.Garsadex_c();
      msg.obj = post.Garsadex_b();
    } else if (errCode == 4098) {
      msg.arg2 = post.Garsadex_a();
    } else {
      // pass;
    }
    mHandler.sendMessage(msg);
  }

  /**
   * Handles a poll result on the main thread; results that arrive after recording stopped are
   * ignored.
   */
  private void onServerCommand(Message msg) {
    if (!mRecording) {
      SFLogN.info(TAG, "sso record is disable now");
      return;
    }
    SFLogN.debug(TAG, "onServerCommand .... msg=" + msg);
    int errCode = msg.arg1;
    // Both 4097 and 4098 reset the failure count, so only consecutive 4352 results reach
    // MAX_CONN_FAIL_COUNT.
    if (errCode == 4097) {
      clearError();
    } else if (errCode == 4352) {
      incErrorCount(msg.arg2, (String) msg.obj);
    } else if (errCode == 4098) {
      SFLogN.info(TAG, "SERVER_COMMAND_UI_INFO .... ");
      int maxlen = msg.arg2;
      clearError();
      tryCapture(maxlen, true, null);
    } else if (errCode == 4099) {
      SFLogN.info(TAG, "SERVER_COMMAND_RECORD_END .... ");
      clearError();
      stopRecord();
      // After the dialog closes, a host app leaves record mode itself, while another app goes
      // through onReConnectResult(false) back to playback.
      com.garsadex.sdk.sso.activity.utils.Garsadex_a.Garsadex_a(mForegroundActivity.get(), true,
          new com.garsadex.sdk.sso.activity.utils.Garsadex_a.Garsadex_b() {
        @Override
        public void Garsadex_a() {
          if (SSOInfoManager.getInstance().getDataProvider().isHostApplication()) {
            hostInjectAppExitRecordMode(true);
          } else {
            onReConnectResult(false);
          }
        }
      });
    } else if (errCode == 4100) {
      SFLogN.info(TAG, "SERVER_COMMAND_RECORD_EXIT .... ");
      clearError();
      stopRecord();
      com.garsadex.sdk.sso.activity.utils.Garsadex_a.Garsadex_a(mForegroundActivity.get(), false,
          new com.garsadex.sdk.sso.activity.utils.Garsadex_a.Garsadex_b() {
        @Override
        public void Garsadex_a() {
          clearError();
          if (SSOInfoManager.getInstance().getDataProvider().isHostApplication()) {
            hostInjectAppExitRecordMode(false);
          } else {
            onReConnectResult(false);
          }
        }
      });
    }
  }

  /**
   * Switches to none, clears the restart request and sets playback mode, then kills the app
   * process when true or logs out when false.
   */
  private void hostInjectAppExitRecordMode(boolean isEnterRealApp) {
    if (SSOInfoManager.getInstance().getDataProvider().isHostApplication()) {
      SFLogN.info(TAG, "hostInjectAppExitRecord call.");
      switchRunMode(SSOMonitor.RUN_MODE_NONE);
      getInstance().setRequestRestartRecording(false);
      // 切换到 playback 模式
      SSOInfoManager.getInstance().updateAppSsoMode(SsoConsts.AppSsoMode.MODE_PLAYBACK);
      if (isEnterRealApp) {
        // 杀掉app 进程
        SSOInfoManager.getInstance().getDataProvider().killAppProcess(mApp);
      } else {
        SSOInfoManager.getInstance().getDataProvider().logout();
      }
    }
  }

  /**
   * Code 2 stops recording and asks for a new rand code at once; other codes stop recording with a
   * network error only on the fourth consecutive failure.
   */
  private void incErrorCount(int code, String msg) {
    ++mConnFailCount;
    if (code == 2) { // 随机码错误
      stopRecord();
      mCurError = ERR_RANDCODE;
      mCurErrorMsg = msg;
      showErrorDialog(mForegroundActivity.get(), mCurError, msg);
    } else {
      if (mConnFailCount > MAX_CONN_FAIL_COUNT) {
        stopRecord();
        mCurError = ERR_NET;
        mCurErrorMsg = msg;
        showErrorDialog(mForegroundActivity.get(), mCurError, msg);
      }
    }
  }

  /**
   * Keeps at most one of the verify and reconnect dialogs open: if the requested kind is already
   * showing on this activity nothing happens, otherwise both are closed before the new one is
   * created.
   */
  private void showErrorDialog(Activity activity, int errCode, String msg) {
    if (activity == null || errCode == ERR_NONE) {
      return;
    }
    if (errCode == ERR_RANDCODE) {
      if (mVerify != null &&
          mVerify.getHostActivity() == activity && mVerify.isShowing()) {
        return;
      }
    } else if (errCode == ERR_NET) {
      if (mReConn != null &&
          mReConn.Garsadex_c() == activity && mReConn.Garsadex_d()) {
        return;
      }
    }

    if (mVerify != null) {
      mVerify.finish();
    }
    if (mReConn != null) {
      mReConn.Garsadex_b();
    }
    // A server message, when present, is toasted before the dialog opens.
    if (!TextUtils.isEmpty(msg)) {
      Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
    if (errCode == ERR_RANDCODE) {
      mVerify = new SSOVerifyCode(activity, this);
      mVerify.execute();
    } else if (errCode == ERR_NET) {
      mReConn = new Garsadex_g(activity, this);
      mReConn.Garsadex_a();
    }
  }

  @Override
  public void onVerifyResult(boolean success) {
    clearError();
    if (success) {
      if (mRequestRestartRecording) {
        switchRunMode(RUN_MODE_RECORD);
      } else {
        startRecord();
      }
    } else {
      regetSSOInfoAndGoBack();
    }
    mRequestRestartRecording = false;
  }

  @Override
  public void onReConnectResult(boolean success) {
    clearError();
    if (success) {
      startRecord();
    } else {
      regetSSOInfoAndGoBack();
    }
  }

  /**
   * Ends recording or login, clears the restart request, stores playback mode, then logs out a
   * host app or launches the host app from the current activity.
   */
  private void regetSSOInfoAndGoBack() {
    switchRunMode(RUN_MODE_NONE);
    getInstance().setRequestRestartRecording(false);
    SSOInfoManager.getInstance().updateAppSsoMode(SsoConsts.AppSsoMode.MODE_PLAYBACK);
    if (SSOInfoManager.getInstance().getDataProvider().isHostApplication()) {
      SSOInfoManager.getInstance().getDataProvider().logout();
    } else {
      SSOInfoManager.getInstance().getDataProvider().launcherHostApp(mForegroundActivity.get());
    }
  }

  private void onPostFail(int errCode, String msg) {
    SFLogN.error(TAG, "post fail,error：" + msg);
    Activity activity = mForegroundActivity.get();
    if (activity == null) {
      return;
    }
    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
  }

  /**
   * PNG encoding is lossless, so the quality 80 has no effect; any failure returns null.
   */
  private byte[] bmpToByteArray(Bitmap bmp) {
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      if (!bmp.compress(Bitmap.CompressFormat.PNG, 80, output)) {
        SFLogN.error(TAG, "compress bitmap fail");
        return null;
      }
      return output.toByteArray();
    } catch (Exception e) {
      SFLogN.error(TAG, "compress bitmap exception", e);
      return null;
    }
  }

  /**
   * Screenshots the foreground window with dialogs and web content, scales it, builds the
   * hierarchy JSON and posts both on the timer pool; returns false before posting on any failure.
   */
  private boolean captureCurrentActivity(View content, View rootView, ArrayList<View> dialog,
      ArrayList<com.garsadex.sdk.sso.web.Garsadex_e> webInfo, int maxLen) {
    Activity activity = mForegroundActivity.get();
    SFLogN.info(TAG, "captureCurrentActivity ...");
    if (activity == null) {
      SFLogN.error(TAG, "foreground activity is null!");
      return false;
    }

    Bitmap bmp = capActivity(rootView, dialog, webInfo);
    if (bmp == null) {
      SFLogN.error(TAG, "get current activity screen capture fail");
      return false;
    }

    // Example: a 1080x1920 capture with maxLen 960 gives scale 0.5 and a reported size of 540x960.
    float scale = getScale(bmp, maxLen);

    SFLogN.info(TAG, "captureCurrentActivity " + "scale: " + scale + "  getWidth: " + bmp.getWidth()
        + "  getHeight: " + bmp.getHeight() + "  imageMaxLength: " + maxLen);
    int[] sendWebUISize = getSendWebUISize(bmp, scale);

    double size = getBitmapSize(bmp);
    SFLogN.info(TAG, "before zoomImage size: " + size);

    final Bitmap scaleBmp;
    // Above 500 KB the image is shrunk at 0.5 whatever the server scale; zoomImage keeps halving
    // until it fits.
    if (size > MAX_BITMAP_SIZE) {
      // 原始图片大于500kb，压缩的比例尺为0.5.
      scaleBmp = zoomImage(bmp, IMAGE_DEFAULT_MIN_SCALE);
    } else {
      // 原始图片小于500kb，使用服务器下发的压缩比例尺.
      scaleBmp = zoomImage(bmp, scale);
    }

    SFLogN.info(TAG, "after zoomImage size: " + getBitmapSize(scaleBmp));
    SFLogN
        .info(TAG, "captureCurrentActivity " + "scaleBmp.getWidth: " + scaleBmp.getWidth()
            + "  scaleBmp.getHeight: " + +scaleBmp.getHeight());
    // The full-size capture is no longer needed once the scaled copy exists.
    bmp.recycle();

    // The hierarchy gets the scale so control coordinates match the scaled image.
    mViewHierarchy.Garsadex_a(scale);
    final boolean isReactActivity = isReactActivity(activity);
    mViewHierarchy.Garsadex_a(isReactActivity); // 是否是react activity;
    if (isReactActivity) {
      SFLogN.info(TAG, "current activity is ReactActivity.no use view.ID for SSO! activity is:"
          + activity);
    }

    Rect rootDefSize = Garsadex_h.Garsadex_b(rootView);
    mViewHierarchy.Garsadex_c(rootDefSize);

    final JSONArray root = mViewHierarchy.Garsadex_a(content, dialog, webInfo);

    SFLogN.info(TAG, "prepare post isReactActivity:" + isReactActivity);
    try {
      final JSONObject json = new JSONObject();
      json.put("id", getPageId(activity, webInfo));
      json.put("size", String.format("%dx%d", sendWebUISize[0], sendWebUISize[1]));
      json.put("controls", root);
      // Posting runs on the timer pool so the network call stays off the main thread; this needs
      // recording active so mTimer is set.
      mTimer.execute(new Runnable() {
        @Override
        public void run() {
          postUIInfo(json, scaleBmp);
        }
      });
    } catch (Exception e) {
      SFLogN.error(TAG, "post ui info fail", e);
      return false;
    }
    return true;
  }

  /**
   * A single chromium web content gives a page id that includes that content, matching
   * getCurrentPageId during login; otherwise the activity alone is used.
   */
  private String getPageId(Activity activity, List<com.garsadex.sdk.sso.web.Garsadex_e> webInfo) {
    if (mWebSsoMode == WEB_SSO_MODE_CHROMIUM) {
      if (webInfo != null && webInfo.size() == 1) {
        return com.garsadex.sdk.sso.Garsadex_m.Garsadex_c
            .Garsadex_a(activity, com.garsadex.sdk.sso.Garsadex_o.Garsadex_c.Garsadex_c(webInfo.get(0).Garsadex_a));
      }
    }
    return com.garsadex.sdk.sso.Garsadex_m.Garsadex_c.Garsadex_a(activity, null);
  }

  /**
   * Scales the longer side down to maxLen, never up; example: 1080x1920 with maxLen 1280 gives
   * 1280/1920, about 0.667. Square images take the height branch.
   */
  private float getScale(Bitmap bmp, int maxLen) {
    if (bmp.getWidth() > bmp.getHeight()) {
      if (bmp.getWidth() <= maxLen) {
        return 1;
      }
      return ((float) maxLen) / bmp.getWidth();
    } else {
      if (bmp.getHeight() <= maxLen) {
        return 1;
      }
      return ((float) maxLen) / bmp.getHeight();
    }
  }

  /**
   * 返回值int数组是发送给WebUI的长和宽.
   *
   * @param bmp   打印bitmap的宽与高使用.
   * @param scale 服务器配的压缩比例尺.
   * @return int数组, 根据比例尺计算好的宽与高.
   */
  private int[] getSendWebUISize(Bitmap bmp, float scale) {
    // Truncates toward zero, so 1080 * 0.667 reports 720.
    int width = (int) (bmp.getWidth() * scale);
    int height = (int) (bmp.getHeight() * scale);
    return new int[]{width, height};
  }

  /**
   * 获取bitmap的大小.
   *
   * @param bitmap bitmap.
   * @return bitmap的大小.
   */
  private double getBitmapSize(Bitmap bitmap) {
    // Measures JPEG size at quality 100 in KB, not the PNG that is posted.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    byte[] bytes = baos.toByteArray();
    return bytes.length / 1024f; // KB
  }

  /**
   * Scales by at least 0.5 and halves again while the JPEG size exceeds 500 KB; example: 1080x1920
   * too large at 540x960 becomes 270x480. Any failure returns null.
   */
  public Bitmap zoomImage(Bitmap bmp, float scale) {
    if (scale < IMAGE_DEFAULT_MIN_SCALE) {
      scale = IMAGE_DEFAULT_MIN_SCALE;
    }

    Matrix matrix = new Matrix();
    matrix.postScale(scale, scale);
    Bitmap del = null;
    try {
      del = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix,
          true);
      double size = getBitmapSize(del);
      SFLogN.info(TAG, "zoomImage " + "get bitmap size: " + size);

      if (size > MAX_BITMAP_SIZE) {
        return zoomImage(del, IMAGE_DEFAULT_MIN_SCALE);
      }
    } catch (Exception e) {
      SFLogN.error(TAG, "scale bitmap fail", e);
      return null;
    }
    return del;
  }

  /**
   * Tells tryLogin whether to rewind the item, resume it, or rewind only when the item needs
   * login.
   */
  enum LoginReason {
    RESTART_LOGIN,
    CONTINUE_LOGIN,
    HIERARCHY_CHANGED;
  }

  /**
   * Reason is mutable because tryLogin rewrites it to CONTINUE_LOGIN before re-posting the same
   * task.
   */
  private static class LoginTask {
    public final com.garsadex.sdk.sso.Garsadex_m.Garsadex_c ssoItem;
    public LoginReason reason;

    public LoginTask(LoginReason reason, com.garsadex.sdk.sso.Garsadex_m.Garsadex_c ssoItem) {
      this.reason = reason;
      this.ssoItem = ssoItem;
    }

    @Override
    public String toString() {
      return "{" +
          "reason: " + reason +
          ", page: " + ssoItem.Garsadex_c() +
          '}';
    }
  }

  /**
   * Counts the WebView hierarchy replies for one server capture; counters are synchronized since
   * replies and checks may come from different threads, and the wait is measured with
   * uptimeMillis.
   */
  private static class HierarchyCallback implements ValueCallback<String> {
    int total;
    int maxWaitTime;
    int receivedCount;
    private long startTime;

    private synchronized void countReceived() {
      ++receivedCount;
    }

    private synchronized boolean isAllReceived() {
      return total == receivedCount;
    }

    private HierarchyCallback(int total, int maxWaitTime) {
      this.total = total;
      this.maxWaitTime = maxWaitTime;
      receivedCount = 0;
      startTime = SystemClock.uptimeMillis();
    }


    private boolean isTimeout() {
      return SystemClock.uptimeMillis() - startTime > maxWaitTime;
    }

    @Override
    public void onReceiveValue(String value) {
      SFLogN
          .info(TAG, String.format(Locale.getDefault(), " get html hierarchy over ! [%d/%d] value:%s",
              receivedCount, total, value));
      countReceived();
    }
  }

  /**
   * Receives web content captured for chromium mode and queues a delayed capture with it; content
   * for an activity no longer in the foreground is dropped.
   */
  private class WebContentCallback implements com.garsadex.sdk.sso.Garsadex_j.Garsadex_c {

    private final int imageMaxLength;

    private WebContentCallback(int imageMaxLength) {
      this.imageMaxLength = imageMaxLength;
    }

    @Override
    public void Garsadex_a(Activity activity, com.garsadex.sdk.sso.web.Garsadex_e info) {
      if (activity != mForegroundActivity.get()) {
        return;
      }
      mHandler.obtainMessage(MSG_POST_DELAY_CAPTURE, 0, imageMaxLength, info).sendToTarget();
    }
  }

  private void onDelayCaptureWebView(Message msg) {
    if (!mRecording) {
      SFLogN.info(TAG, "sso record is disable now");
      return;
    }
    SFLogN.debug(TAG, "onDelayCaptureWebView .... msg=" + msg);
    tryCapture(msg.arg2, false, msg.obj);
  }

  /**
   * Entered from a server command, or from a delayed message carrying a HierarchyCallback in
   * WebView mode or web content in chromium mode; a capture happens at once unless web content is
   * still pending.
   */
  private void tryCapture(int imageMaxLength, boolean fromServer, Object cbData) {
    SFLogN.debug(TAG, "tryCapture ... ");

    Activity activity = mForegroundActivity.get();
    if (activity == null) {
      SFLogN.error(TAG, "foreground activity is null!");
      return;
    }
    // A delayed capture always carries its callback data, so one without it is rejected.
    if (!fromServer && cbData == null) {
      SFLogN.error(TAG, "error cbk data!!");
      return;
    }

    View content = activity.findViewById(android.R.id.content);
    if (content == null) {
      SFLogN.error(TAG, "get content view fail");
      return;
    }

    View rootView = getRootView(activity);
    if (rootView == null) {
      SFLogN.error(TAG, "get root view fail");
      return;
    }

    ArrayList<View> dialog = getDialogViews(activity);

    boolean capture = true; // 准备好了，进行capture ui
    ArrayList<com.garsadex.sdk.sso.web.Garsadex_e> webInfo =
        new ArrayList<com.garsadex.sdk.sso.web.Garsadex_e>();

    if (mWebSsoMode == WEB_SSO_MODE_WEBVIEW) {
      ArrayList<WebView> web = mViewHierarchy.Garsadex_a(content, dialog);
      if (web != null && web.size() != 0) { // 存在webview
        // Example: with two WebViews and one reply after 200 ms the next check waits again; once
        // 5000 ms pass it captures without the missing page data.
        if (fromServer) { // 来自服务器的命令
          // 先请求webview更新html层级，等待返回后再发送ui，超时后也发送
          HierarchyCallback callback = new HierarchyCallback(web.size(), mMaxWaitSSOWebPageReadyTime);
          cbData = callback;
          for (WebView webView : web) {
            String jsfun = "request_update_html_hierarchy_" + SystemClock.uptimeMillis();
            SFLogN.info(TAG, "request update html hierarchy! token:" + jsfun);
            mWebSsoManager.evaluateJs(webView, jsfun, callback);
          }
          if (callback.isAllReceived()) {
            webInfo = mWebSsoManager.getPageInfos(web);
          }
          // 推迟，等待返回
          capture = false;
        } else { // 之前等待webview返回的抓取
          HierarchyCallback callback = (HierarchyCallback) cbData;
          if (callback.isAllReceived()) { // 全部返回，立即发送
            webInfo = mWebSsoManager.getPageInfos(web);
          } else if (callback.isTimeout()) {
            // 超时后不再等待，直接抓取
            SFLogN.info(TAG, "wait web page data timeout!no wait!");
          } else {
            SFLogN.info(TAG, "wait web page data!!");
            capture = false; // 未超时,继续等待
          }
        }
      }
    } else if (mWebSsoMode == WEB_SSO_MODE_CHROMIUM) {

      if (fromServer) {
        // Garsadex_a returning true means the web content will arrive later through
        // WebContentCallback, so no capture and no retry is scheduled here.
        capture = !mChromiumSsoManager.Garsadex_a(activity, mViewHierarchy, mHandler,
            new WebContentCallback(imageMaxLength));
      } else {
        com.garsadex.sdk.sso.web.Garsadex_e webContent = (com.garsadex.sdk.sso.web.Garsadex_e) cbData;
        webInfo.add(webContent);
      }
    }
    if (capture) {
      captureCurrentActivity(content, rootView, dialog, webInfo, imageMaxLength);
    } else {
      if (mWebSsoMode == WEB_SSO_MODE_WEBVIEW) {
        SFLogN
            .debug(TAG, String.format(Locale.getDefault(), "try after: %d ms", WEB_SSO_PAGE_RETRY_INTERVAL));
        Message newMsg = mHandler.obtainMessage(MSG_POST_DELAY_CAPTURE, 0, imageMaxLength, cbData);
        // Removing the pending retry first keeps a single delayed capture queued.
        mHandler.removeMessages(MSG_POST_DELAY_CAPTURE);
        mHandler.sendMessageDelayed(newMsg, WEB_SSO_PAGE_RETRY_INTERVAL);
      }
    }
  }

  private View getRootView(Activity activity) {
    Window window = activity.getWindow();
    if (window == null) {
      return null;
    }
    View decorView = window.getDecorView();
    if (decorView == null) {
      return null;
    }
    return decorView.getRootView();
  }

  /**
   * Filters every window decor view in the process, so dialogs of this activity are captured too;
   * null from reflection yields an empty list.
   */
  private ArrayList<View> getDialogViews(Activity activity) {
    ArrayList<View> result = new ArrayList<View>();
    View[] views = getWindowDecorViews();
    if (views != null) {
      for (View view : views) {
        if (isDialog(activity, view)) {
          result.add(view);
        }
      }
    }
    return result;
  }

  /**
   * A view counts as a dialog when it is shown, its context (one ContextThemeWrapper unwrapped) is
   * the activity or its base context, and it is not the activity's own decor view.
   */
  private boolean isDialog(Activity activity, View view) {
    if (view == null || !view.isShown() || activity == null) {
      return false;
    }
    Context viewContext = view.getContext();
    if (viewContext instanceof ContextThemeWrapper) {
      viewContext = ((ContextThemeWrapper) viewContext).getBaseContext();
    }
    Context activityBaseContext = activity.getBaseContext();
    if (activity.equals(viewContext) || activityBaseContext.equals(viewContext)) {
      return view != activity.getWindow().getDecorView();
    }
    return false;
  }

  /**
   * Resolved once when the class loads; if the class is missing, a RuntimeException fails class
   * initialization.
   */
  private static Class<?> mWindowManagerClass;

  static {
    try {
      mWindowManagerClass = Class.forName("android.view.WindowManagerGlobal");
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    } catch (SecurityException e) {
      e.printStackTrace();
    }
  }

  /**
   * Looks the class up without initializing it, and any lookup failure returns false.
   */
  private boolean hasReactNativeClass(ClassLoader loader) {
    try {
      if (Class.forName("com.facebook.react.ReactRootView", false, loader) != null) {
        return true;
      }
    } catch (ClassNotFoundException e) {
      SFLogN.info(TAG, "no ReactRootView class!");
    } catch (Exception e) {
      SFLogN.info(TAG, "find ReactRootView failed!", e);
    }
    return false;
  }

  /**
   * Walks the superclass chain, so activities that extend ReactActivity through several levels are
   * still found.
   */
  private boolean isReactActivity(Activity activity) {
    Class clazz = activity.getClass();
    //需要遍历父类 因为有的ReactActivity会有多层继承的情况
    while (clazz != null) {
      if ("com.facebook.react.ReactActivity".equals(clazz.getName())) {
        return true;
      }
      clazz = clazz.getSuperclass();
    }
    return false;
  }

  /**
   * Reads the window manager singleton and its mViews list through reflection and copies it into
   * an array; any failure is logged and returns null.
   */
  public View[] getWindowDecorViews() {
    View[] views = null;
    try {
      Field viewsField = mWindowManagerClass.getDeclaredField("mViews");
      Field windowManagerField = mWindowManagerClass.getDeclaredField(getWindowManagerString());
      viewsField.setAccessible(true);
      windowManagerField.setAccessible(true);

      Object instance = windowManagerField.get(null);
      ArrayList<View> rawViews = (ArrayList<View>) viewsField.get(instance);
      views = rawViews.toArray(new View[0]);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return views;
  }

  private String getWindowManagerString() {
    return "sDefaultWindowManager";
  }

  /**
   * Draws the root view into an RGB_565 bitmap, then captured web bitmaps at their screen position
   * minus the root's, then dialogs on top; example: root at y 63 and web at y 263 draws the web
   * image at y 200. Any failure, including a zero-size root, returns null.
   */
  private Bitmap capActivity(View rootView, ArrayList<View> dialog,
      List<com.garsadex.sdk.sso.web.Garsadex_e> webContents) {
    Bitmap result = null;
    Canvas canvas = null;

    try {
      result = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.RGB_565);
      canvas = new Canvas(result);

      rootView.draw(canvas);

      int[] rootLoc = {0, 0};
      rootView.getLocationOnScreen(rootLoc);

      // 绘制native webview
      com.garsadex.sdk.sso.Garsadex_j.Garsadex_h captured;
      for (com.garsadex.sdk.sso.web.Garsadex_e webData : webContents) {
        captured = webData.Garsadex_b();
        if (captured != null) {
          final Bitmap img = captured.Garsadex_c;
          if (img != null) {
            int[] locOnScreen = captured.Garsadex_d;
            canvas.drawBitmap(img, locOnScreen[0] - rootLoc[0], locOnScreen[1] - rootLoc[1], null);
          }
        }
      }
      if (dialog != null) {
        for (View view : dialog) {
          view.draw(canvas);
        }
      }
    } catch (Exception e) {
      SFLogN.error(TAG, "capture activity fail", e);
      return null;
    }
    return result;
  }

  /**
   * Runs on the timer pool; a failed post sends its code and message back to the handler, which
   * cancels any delayed capture and toasts the message.
   */
  private void postUIInfo(JSONObject data, Bitmap icon) {
    Garsadex_e post =
        new Garsadex_e(SSOConfig.getString("record_url"), SSOConfig.getString("rand_code"));
    SFLogN.debug(TAG, "test postUIInfo:\n", data.toString());
    if (!post.Garsadex_a(data, bmpToByteArray(icon))) {
      String msg = post.Garsadex_b();
      int errCode = post.Garsadex_c();
      Message msgx = mHandler.obtainMessage(MSG_POST_FAIL, errCode, 0, msg);
      mHandler.sendMessage(msgx);
    }
  }


  public boolean isRequestRestartRecording() {
    return mRequestRestartRecording;
  }

  public boolean hasRecordWebControl() {
    if (mSSOInfo == null || mSSOInfo.size() == 0) {
      return false;
    }
    // Iterates a copy so the check reads a fixed snapshot of the item list.
    ArrayList<com.garsadex.sdk.sso.Garsadex_m.Garsadex_c> checkSSOInfo = new ArrayList<com.garsadex.sdk.sso.Garsadex_m.Garsadex_c>(mSSOInfo);
    for (com.garsadex.sdk.sso.Garsadex_m.Garsadex_c item : checkSSOInfo) {
      if (item != null && item.Garsadex_f()) {
        return true;
      }
    }
    return false;
  }

  public void setRequestRestartRecording(boolean requestRestartRecording) {
    this.mRequestRestartRecording = requestRestartRecording;
    notifyStateChanged();
  }

  /**
   * Replaces the items and switches to login; if already in login, switchRunMode only notifies, so
   * the checkLogin below starts the task, and a duplicate call is absorbed because startLogin
   * removes queued tasks.
   */
  public void setSSOInfo(com.garsadex.sdk.sso.Garsadex_m.Garsadex_b ssoInfo) {
    if (mRequestRestartRecording) {
      SFLogN.error(TAG, "currently request recording, not set sso info");
      return;
    }

    SFLogN.info(TAG, "setSSOInfo " + ssoInfo);
    mSSOInfo = getCurrentSSOItems(ssoInfo);
    switchRunMode(RUN_MODE_LOGIN);
    checkLogin(LoginReason.RESTART_LOGIN);
  }

  /**
   * Flattens every non-null item list in the map into one list, in map iteration order; null input
   * gives an empty list.
   */
  private ArrayList<com.garsadex.sdk.sso.Garsadex_m.Garsadex_c> getCurrentSSOItems(com.garsadex.sdk.sso.Garsadex_m.Garsadex_b info) {
    if (info == null || info.Garsadex_b == null) {
      return new ArrayList<com.garsadex.sdk.sso.Garsadex_m.Garsadex_c>();
    }
    ArrayList<com.garsadex.sdk.sso.Garsadex_m.Garsadex_c> apps = new ArrayList<com.garsadex.sdk.sso.Garsadex_m.Garsadex_c>();
    for (ArrayList<com.garsadex.sdk.sso.Garsadex_m.Garsadex_c> tmpInfo : info.Garsadex_b.values()) {
      if (tmpInfo != null) {
        apps.addAll(tmpInfo);
      }
    }
    return apps;
  }

  private void initWorkHandler() {
    mWorkHandlerThread = new HandlerThread("WorkHandlerThread");
    mWorkHandlerThread.start();
    mWorkHandler = new Handler(mWorkHandlerThread.getLooper());
  }

  /**
   * Posts to the main-looper monitor handler, not the work handler.
   */
  public void runOnHandler(Runnable runnable) {
    mHandler.post(runnable);
  }

  /**
   * Sends the mode and items to whichever web manager matches the web mode; in none mode nobody is
   * notified.
   */
  private void notifyStateChanged() {
    int runMode = mRunMode;
    if (mRequestRestartRecording) { // 如果需要重启录制模式，则按录制模式通知
      runMode = RUN_MODE_RECORD;
    }
    if (mWebSsoMode == WEB_SSO_MODE_CHROMIUM) {
      mChromiumSsoManager.Garsadex_a(runMode, mSSOInfo);
    } else if (mWebSsoMode == WEB_SSO_MODE_WEBVIEW) {
      mWebSsoManager.updateSsoState(runMode, mSSOInfo);
    }
  }

  /**
   * The singleton is built on the first getInstance call, which is when the web mode is chosen.
   */
  private static final class InstanceHolder {
    private static final SSOMonitor INSTANCE = new SSOMonitor();
  }
}
