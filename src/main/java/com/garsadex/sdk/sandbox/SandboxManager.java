/*
 * Holds one process-wide sandbox state: initSandbox(Context, String) parses the JSON config,
 * stores the app context and package name, and then captures the original framework objects that
 * later code reads through the static getters. The static getters all go through getInstance(), so
 * they share the one lazily created instance. setEnableSandBox must run before initialisation,
 * because initOriginFunctions runs only once and records the original objects only when the flag
 * is already set. Config setup is always done on the main thread, either directly or posted
 * through mMainHandler.
 */
package com.garsadex.sdk.sandbox;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;

import com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b;
import com.garsadex.sdk.sandbox.Garsadex_e.Garsadex_a;
import com.garsadex.sdk.sandbox.base.mirror.ActivityManagerNative;
import com.garsadex.sdk.sandbox.base.mirror.ActivityThread;
import com.garsadex.sdk.sandbox.business.ConfigManager;
import com.garsadex.sdk.sandbox.business.Garsadex_f.Garsadex_f;
import com.garsadex.sdk.sandbox.common.utils.Garsadex_j;
import com.garsadex.sdk.sandbox.config.ShareConfig;

import java.util.Collections;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class SandboxManager {
	private static final String TAG = "SandboxManager";

	public static final String EXTRA_SHARELOG_UUID_DATA = "com.garsadex.easyapp.sharelog.uuid";
	public static final String EXTRA_MASTER_SLAVE_UUID_DATA = "com.garsadex.easyapp.masterslave.uuid";
	public static final String PREVIEW_SHAREFILE_UUID_DATA = "com.garsadex.atrust.sharefile.uuid";
	public static final String ALWAYS_USE_PACKAGE = "com.garsadex.atrust.alwaysUsePackage.uuid";

	public static final String ATRUST_PACKAGENAME="com.garsadex.atrust";

	/**
	 * Created lazily in getInstance() and never replaced, so all static accessors read the same
	 * fields.
	 */
	private static SandboxManager sSandboxManager;

	private Context mContext;
	private String mPackageName;

	/**
	 * Set only by setEnableSandBox; while false, the share white list is empty, file isolation
	 * reports off, and no original framework objects are captured.
	 */
	private boolean mIsEnableSandBox = false;

	// 主线程的handler
	private Handler mMainHandler;
	// 代理接管之前的对象,需要用反射找到
	private Object mMainThread;
	// 原先的ActMgr对象
	private Object mBaseActivityManager;
	// 原先的PKgMgr对象
	private PackageManager mBasePackageManager;
	// 原先的安全剪切板对象
	private IInterface mBaseClipBoardManager;
	// 原先的未沙箱化的instrument
	private Instrumentation mBaseInstrument;

	/**
	 * Volatile so that isSandBoxInited() called without the lock sees the flag that the
	 * synchronized initSandbox sets.
	 */
	private volatile boolean mIsSandBoxInited = false;
	private boolean mIsOriginFunInited = false;

	/**
	 * Stays null until initSandbox(Context, String) converts the JSON, and the accessors below
	 * read it only while mIsEnableSandBox is true.
	 */
	private Garsadex_a mSFSandboxConfig;

	private SandboxManager() {
	}

	/**
	 * 将json原始配置转化成配置对象
	 * @param sdkConfig  被保护的APP启动时，带过来的配置数据
	 * @return  配置对象
	 */
	private Garsadex_a convertJsonConfig(String sdkConfig){
		Garsadex_a.Garsadex_b builder=new Garsadex_a.Garsadex_b();
		builder.Garsadex_b(true);  //默认开启沙箱
		try {
			JSONObject rootJsObj=new JSONObject(sdkConfig);
			// host app's package name，eg: com.tencent.mm
			builder.Garsadex_a(rootJsObj.optString("hostAppPackageName"));
			// The key counts as enabled only when it equals 1; a missing key gives 0 from optInt,
			// so isolation is off.
			builder.Garsadex_a(1 == rootJsObj.optInt("fileIsolateEnable"));
			builder.Garsadex_b(rootJsObj.optString("fileIsolateWhiteList"));
		} catch (JSONException e) {
			// On malformed JSON the builder keeps what was set before the failure, so the result
			// is still usable with defaults.
			Garsadex_b.Garsadex_a(TAG, "Json convert exception", e);
		}

		return builder.Garsadex_a();
	}

	public static Object getBaseActivityManager() {
		return getInstance().mBaseActivityManager;
	}

	public static IInterface getBaseClipBoardManager() {
		return getInstance().mBaseClipBoardManager;
	}

	public static Instrumentation getBaseInstrumentation() {
		return getInstance().mBaseInstrument;
	}

	public static PackageManager getBasePackageManager() {
		return getInstance().mBasePackageManager;
	}

	public static Context getContext() {
		return getInstance().mContext;
	}

	public static SandboxManager getInstance() {
		// Locking on the class for every call keeps two threads from each creating an instance on
		// first use.
		synchronized (SandboxManager.class){
			if (sSandboxManager == null) {
				sSandboxManager = new SandboxManager();
			}
		}
		return sSandboxManager;
	}

	public static Handler getMainHandler() {
		return getInstance().mMainHandler;
	}

	public static String getPackageName() {
		return getInstance().mPackageName;
	}

	/**
	 * 沙箱初始化流程
	 * @param context   就是APP的application的context
	 * */
	private synchronized void initSandbox(Context context) {
		Garsadex_b.Garsadex_c(TAG,"initSandbox , is init:  " + isSandBoxInited());
		if (!isSandBoxInited()) {
			// The flag is set first, so a nested or repeated call returns at the check above
			// instead of running setup twice.
			mIsSandBoxInited = true;
			mContext = context;
			mPackageName = context.getPackageName();
			makeAccessAndroidPApi();
			// Called after mContext and mPackageName are set, since initOriginFunctions reads the
			// context through getContext().
			com.garsadex.sdk.sandbox.Garsadex_b.Garsadex_a.Garsadex_f().Garsadex_a(new com.garsadex.sdk.Internal.Garsadex_a());
			initOriginFunctions();

			// 配置需在主线程初始化
			if (isMainThread()) {
				ConfigManager.initConfig();
				com.garsadex.sdk.sandbox.business.Garsadex_a.Garsadex_b();
			} else {
				// mMainHandler was created in initOriginFunctions just above, so it is non-null
				// here; in this case config setup finishes after initSandbox returns.
				getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						ConfigManager.initConfig();
						com.garsadex.sdk.sandbox.business.Garsadex_a.Garsadex_b();
					}
				});
			}
		}

		Garsadex_b.Garsadex_c(TAG,"sandbox init done");
	}

	private boolean isMainThread(){
		// A thread with no Looper gets null from myLooper(), which never equals the main looper,
		// so such callers take the posting path.
		return Looper.getMainLooper() == Looper.myLooper();
	}

	public static boolean isSandBoxInited() {
		return getInstance().mIsSandBoxInited;
	}

	public static Object mainThread() {
		return getInstance().mMainThread;
	}

	public static void setContext(Context context) {
		getInstance().mContext = context;
	}

	/**
	 * 关闭分享业务
	 */
	public void closeShareBusiness(){
		// Assumes the "share_restriction" entry is a ShareConfig; the disabled config is passed on
		// through Garsadex_f.Garsadex_c().Garsadex_d().
		ShareConfig shareConfig = (ShareConfig) ConfigManager.getConfig("share_restriction");
		shareConfig.setEnabled(false);
		Garsadex_f.Garsadex_c().Garsadex_d().Garsadex_a(shareConfig);
	}

	public Set<String> getDefaultShareWhiteList(){
		if(mIsEnableSandBox){
			return mSFSandboxConfig.Garsadex_b();
		}else{
			return Collections.EMPTY_SET;
		}
	}

	public String getShareLogPath() {
		return "/GarsaDexShareLogs/";
	}

	public boolean getFileIsolationEnableStatus(){
		return (mIsEnableSandBox && mSFSandboxConfig.Garsadex_a());
	}

	public String getFileIsolationExtra(){
		if(mIsEnableSandBox){
			return mSFSandboxConfig.Garsadex_c();
		}else{
			return null;
		}
	}
	/**
	 * 初始化sandbox要用到的一些原始函数
	 * */
	public void initOriginFunctions() {
		// The flag is set before any capture, so if the sandbox is disabled on the first call, a
		// later enable will not capture the objects.
		if(mIsOriginFunInited){
			Garsadex_b.Garsadex_c(TAG,"initOriginFunctions not need init twice");
			return;
		}
		mIsOriginFunInited = true;

		if (mMainHandler == null) {
			mMainHandler = new Handler(Looper.getMainLooper());
		}

		if (mIsEnableSandBox) {
			// mMainThread must be read first, because the instrumentation is read from its
			// mInstrumentation field below.
			mMainThread = ActivityThread.currentActivityThread.call();
			mBaseActivityManager = ActivityManagerNative.getDefault.call();
			mBasePackageManager = getContext().getPackageManager();
			mBaseClipBoardManager = com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_b.DefaultClipboardStub.createService();
			mBaseInstrument = (Instrumentation) ActivityThread.mInstrumentation
					.get(mMainThread);
			
		}
		Garsadex_b.Garsadex_c(TAG,"sandbox init origin function list done. mIsEnableSandBox=" +
				mIsEnableSandBox);
	}

	public boolean isEnableSandBox() {
		return mIsEnableSandBox;
	}

	/**
	 * @desc 提高安卓P版本系统的api版本，禁用反射限制
	 */
	public void makeAccessAndroidPApi() {
		// Below the version that Garsadex_b.Garsadex_e() checks, nothing is changed.
		if (!com.garsadex.sdk.sandbox.common.utils.Garsadex_b.Garsadex_e()) {
			Garsadex_b.Garsadex_c(TAG,"current version is not above android P, "
					+ "makeAccessAndroidPApi do nothing ");
			return;
		}


		Garsadex_j.Garsadex_a();
	}

	public void setEnableSandBox(boolean enable) {
		mIsEnableSandBox = enable;
	}

	/**
	 * 沙箱初始化流程
	 * @param context   就是APP的application的context
	 * @param sandboxConfig JSON格式的配置数据
	 * */
	public synchronized void initSandbox(Context context, String sandboxConfig) {
		Garsadex_b.Garsadex_c(TAG,"sandboxConfig: "+sandboxConfig);
		// After the first call succeeds, later calls are ignored, including their config strings.
		if (!isSandBoxInited()) {

			mSFSandboxConfig=convertJsonConfig(sandboxConfig);

			Garsadex_b.Garsadex_c(TAG,"after convert: "+mSFSandboxConfig.toString());

			initSandbox(context);
		}
	}


	/** @param uuid 即传过来的包名 */
	public void setMasterSlaveConfig(String uuid) {
		// Both config setters reset Garsadex_q to 0 and then store the uuid in a different field:
		// Garsadex_p here, Garsadex_o for the share log.
		Garsadex_f.Garsadex_c().Garsadex_q = 0;
		Garsadex_f.Garsadex_c().Garsadex_p = uuid;
	}

	/** @param uuid 即传过来的包名 */
	public void setShareLogConfig(String uuid) {
		Garsadex_f.Garsadex_c().Garsadex_q = 0;
		Garsadex_f.Garsadex_c().Garsadex_o = uuid;
	}

	/** 根据传入的ID更新策略
	 * @param tenantId  租户ID
	 * */
	public void updatePolicyByPackageId(String tenantId) {
		ConfigManager.updatePolicyByPackageId(tenantId);
		// The policy is always updated, but the broadcast goes out only for H5 apps.
		if (!ConfigManager.isH5App()) {
			return;
		}
		//配置变化时，通知H5剪切板的view
		Intent intent =new Intent("com.garsadex.action.ACTION_SECURE_CLIPBOARD_SWITCH_TO_H5");
		// Uses mContext, so it needs initSandbox or setContext to have run first.
		mContext.sendBroadcast(intent);
	}
}
