/*
 * Keeps the app-wide SSO SDK state as one lazily created instance: init stores the app context and
 * data provider, sets up config, hooks, the monitor and the runtime, and only then marks itself
 * ready. Later notify and hook-check calls return early until that flag is set, and otherwise
 * forward to SSOMonitor. On an update, the SSO JSON for the current platform is picked from the
 * provider's response, keyed by the configured app id, parsed by SsoParser and passed to the
 * monitor. A separate mode field, playback by default, is switched by updateAppSsoMode and read by
 * appIsRecordingMode.
 */
package com.garsadex.sdk.sso;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.garsadex.sdk.sso.adapter.DefaultSsoDataProvider;
import com.garsadex.sdk.sso.adapter.ISsoDataProvider;
import com.garsadex.sdk.sso.constants.SsoConsts;
import com.garsadex.sdk.sso.web.WebViewHook;
import com.garsadex.sdk.utils.SFLogN;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * APP登录免认证(SSO)管理类
 *
 */
public class SSOInfoManager {

    private static final String TAG = "SSOInfoManager";

    /**
     * A platform entry equal to this literal counts as having no SSO data, the same as an empty
     * string, and triggers the fallback to the other platform.
     */
    private static final String EMPTY_SSOINFO = "[]";

    /**
     * The holder class is loaded on the first getInstance call, and the JVM runs its static
     * initializer once, so every caller gets the same instance.
     */
    private static class SingletonHolder {
        static final SSOInfoManager INSTANCE = new SSOInfoManager();
    }


    public static SSOInfoManager getInstance() {
        return SingletonHolder.INSTANCE ;
    }



    private SSOInfoManager() {

    }


    /**
     * Set only as the last step of init, so the guarded methods run only after config, hooks,
     * monitor and runtime are all set up; a second init call returns without changing anything.
     */
    private boolean mInit = false ;

    /** 该APP应用内运行的录制模式，初始化即回放模式 */
    private SsoConsts.AppSsoMode mCurrentMode = SsoConsts.AppSsoMode.MODE_PLAYBACK ;

    /** APP的Context */
    private Context mAppContext ;

    /**
     * 数据提供方
     */
    private ISsoDataProvider mDataProvider;


    /**
     * 初始化sdk.
     * @param application 应用的Application.
     * @param dataProvider 数据和行为适配器，若不传 使用默认实现 {@link DefaultSsoDataProvider}
     */
    public void init(Application application , ISsoDataProvider dataProvider) {

        SFLogN.info(TAG, "init call." );

        if (mInit) {
            SFLogN.info(TAG, "is init, can not re init");
            return ;
        }

        // Falls back to the Application itself when getApplicationContext returns null.
        mAppContext = application.getApplicationContext()==null?application:application.getApplicationContext()  ;

        // A null provider is replaced with the default one, so mDataProvider is non-null once init
        // has finished.
        if (dataProvider==null) {
            SFLogN.warn2(TAG, "init call, will new DefaultSsoDataProvider.",
                    "param dataProvider is null"  );
            dataProvider = new DefaultSsoDataProvider() ;
        }

        mDataProvider = dataProvider ;

        SSOConfig.init(mAppContext);


        //安装Hook
        SsoHookInstaller.install(application);

        SSOMonitor.getInstance().init(application);

        SsoRuntime.start();
        mInit = true;
    }


    /**
     * 通知SDK更新SSO信息
     */
    public void notifyOnSsoInfoUpdated () {
        if(!mInit){
            SFLogN.warn2(TAG, "notifyOnAuthLogout skipped",
                    "SSOInfoManager not init, should wait init.");
            return ;
        }

        // When ssoEnabled is false, the update is only logged and nothing reaches the monitor.
        SFLogN.info(TAG, "notifyOnSsoInfoUpdated call, ssoEnabled: " + mDataProvider.ssoEnabled()  );
        if (mDataProvider.ssoEnabled()) {

            SSOMonitor.getInstance().notifyOnSsoInfoUpdated(getSSOInfo());
        }

    }


    /**
     * 注销APP登录，调用此方法
     */
    public void notifyOnAuthLogout () {

        if(!mInit){
            SFLogN.warn2(TAG, "notifyOnAuthLogout skipped",
                    "SSOInfoManager not init, should wait init.");
            return ;
        }
        SSOMonitor.getInstance().notifyOnAuthLogout();
    }


    /**
     * 请求再次建立录制
     */
    public void requestRestartRecording() {
        // Has no init check; the flag set here is read back in checkToInstallWebViewHook through
        // isRequestRestartRecording.
        SSOMonitor.getInstance().setRequestRestartRecording(true);
    }




    /**
     * 更新APP的认证模式
     * @param appSsoMode 认证模式
     */
    public void updateAppSsoMode(SsoConsts.AppSsoMode appSsoMode) {
        mCurrentMode = appSsoMode ;
    }


    /**
     * 获取SSO信息
     * @return {@link com.garsadex.sdk.sso.Garsadex_m.Garsadex_b}
     */
    private com.garsadex.sdk.sso.Garsadex_m.Garsadex_b getSSOInfo () {
        // The map holds a single entry keyed by the app_id config value, so the loop below parses
        // exactly one response into the item map under the same key.
        Map<String,String> ssoRespMap = new HashMap<>() ;

        String appId = SSOConfig.getString("app_id") ;
        String ssoResp = ssoSyncGetSsoInfo() ;
        ssoRespMap.put(appId ,ssoResp);

        HashMap<String, ArrayList<com.garsadex.sdk.sso.Garsadex_m.Garsadex_c>> ssoItemsMap =
                new HashMap<>() ;

        for(Map.Entry<String,String> entry : ssoRespMap.entrySet()) {

            ssoItemsMap.put(entry.getKey(),SsoParser.parse(entry.getValue()) ) ;
        }

        return new com.garsadex.sdk.sso.Garsadex_m.Garsadex_b(ssoRespMap ,ssoItemsMap ) ;
    }


    /**
     * 获得SSO信息
     * @return SSO数据json字符串
     */
    private String ssoSyncGetSsoInfo() {

        String data = mDataProvider.ssoGetSsoInfo() ;
        String ssoPad = "";
        String ssoPhone = "";

        SFLogN.info(TAG, "ssoSyncGetSsoInfo response length: " + data.length());

        try {
            JSONObject jsonObject = new JSONObject(data);

            // getString throws when a key is absent, so both keys must be present; otherwise the
            // catch below returns an empty string.
            ssoPad = jsonObject.getString("ssoPad");
            ssoPhone = jsonObject.getString("ssoPhone");

            String sysPlatform = SSOConfig.getString("platform");
            // On "phone" the phone entry wins unless it is empty or "[]". For example, ssoPad
            // "[a]" with ssoPhone "[]" returns "[a]". Any other platform value, including a
            // missing one, takes the pad branch, which prefers ssoPad in the same way.
            if ("phone".equals(sysPlatform)) {
                SFLogN.info(TAG, "current platform is phone");
                if (TextUtils.isEmpty(ssoPhone) || EMPTY_SSOINFO.equals(ssoPhone)) {
                    return ssoPad;
                }
                return ssoPhone ;

            } else {
                SFLogN.info(TAG, "current platform is pad");
                if (TextUtils.isEmpty(ssoPad)) {
                    return ssoPhone;
                }
                if (EMPTY_SSOINFO.equals(ssoPad)) {
                    return ssoPhone;
                }
                return ssoPad ;

            }

        } catch (Exception e) {

            // Any parse or lookup failure yields an empty string, which getSSOInfo still stores
            // and passes to SsoParser.
            SFLogN.error2(TAG, "ssoSyncGetSsoInfo fail", "JSONObject error", e);
            return "" ;
        }

    }


    /**
     * APP应用的SSO模式
     * @return true 表示APP处于录制模式，否则为回放模式
     */
    public boolean appIsRecordingMode() {
        return mCurrentMode == SsoConsts.AppSsoMode.MODE_RECORDING ;
    }

    /** 安装SSOWebViewHook */
    public void checkToInstallWebViewHook() {

        SFLogN.info(TAG, "checkToInstallWebViewHook call start." );

        if (!mInit) {

            SFLogN.warn2(TAG, "checkToInstallWebViewHook call, can not install webview hook.",
                    "SSOInfoManager not init, should waite init."  );
            return ;
        }

        if (!mDataProvider.webViewSsoEnabled()) {

            SFLogN.warn2(TAG, "checkToInstallWebViewHook call, can not install webview hook.",
                    "webview sso enable is false"  );
            return ;
        }

        // This local reads the restart-recording request flag, not mCurrentMode; the hook is
        // installed when that flag is set or the monitor reports a recorded web control.
        boolean isRecordingMode = SSOMonitor.getInstance().isRequestRestartRecording();
        boolean hasWebControl = SSOMonitor.getInstance().hasRecordWebControl();
        SFLogN.info(TAG, "checkToInstallWebViewHook call, isRecordingMode: "
                + isRecordingMode + "  hasWebControl: " + hasWebControl);

        if (isRecordingMode || hasWebControl) {
            WebViewHook.getInstance().install() ;
            return ;
        }

        SFLogN.info(TAG, "checkToInstallWebViewHook call end, not install webview hook.");

    }


    public ISsoDataProvider getDataProvider() {
        return mDataProvider;
    }

    /** 获取APP Context */
    public Context getAppContext() {
        return mAppContext;
    }
}
