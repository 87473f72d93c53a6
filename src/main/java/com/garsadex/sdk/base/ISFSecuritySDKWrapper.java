package com.garsadex.sdk.base;

import android.content.Context;

import com.garsadex.sdk.entry.SFLaunchEntry;

import java.util.Map;

/**
 * 三方CSSO包装器
 *
 */
public interface ISFSecuritySDKWrapper {

    // 获取登录认证后的授权信息, 成功获取授权后可以根据返回的授权信息去请求与用户权限相关的资源
    String getSession();

    // 获取S5服务端口
    long getSocks5ProxyPort();

    // sdk内部代理开关
    boolean startAutoTicket();

    // 获取网络信任白名单中的应用列表
    String[] getWhiteAppList();

    // 获取网络信任白名单中的应用签名列表
    String[] getWhiteSignatureList();

    /**
     * Takes the app list and the signature list as two separate arrays. This interface sets no
     * rule that they match in length or order, so callers should not assume index pairing.
     */
    void setWhiteAppList(String[] list, String[] signature);

    // 设置SDK网络过滤白名单，返回设置结果
    boolean setNetworkWhitelist(String rulejson);

    /**
     * 配置网络过滤原则策略
     * @param policy
     * @return true 表示设置成功，反之设置失败
     *
     */
    boolean updatePolicy(String policy);

    /**
     * 配置sdk置参数
     * @param config
     * @return true 表示设置成功，反之设置失败
     */
    boolean updateConfig(String config);

    //获取SDK信息
    String getSdkVersion();

    /**
     * 获取sdpmain中SDK自身配置参数
     */
    String getSDKOptions(SFSDKOptions sdkOptions);

    /**
     * 设置sdpmain中SDK自身配置参数的值
     */
    void setSDKOptions(final SFSDKOptions sdkOptions, String value);

    /**
     * 判断指定进程是否需要走sdp代理
     */
    boolean needProcess(final String pkName);

    /**
     * 注册网络连通性检测监听器，用于回调隧道状态
     *
     * @param listenner
     */
    void setTunnelStatusListener(SFTunnelStatusListener listenner);

    /**
     * 注册应用状态监听事件，用于回调进程的启动通知和应用切换结果
     *
     * @param listener
     */
    void setAppLaunchListener(SFLaunchEntry.SFAppLaunchListener listener);

    /**
     * 开启主认证
     */
    void startPrimaryAuth(String inputUrl, String authPath, String userContent);

    /**
     * 开启密码认证
     *
     * @param inputUrl: 接入地址
     * @param userName: 用户名
     * @param password: 密码
     */
    void startPasswordAuth(String inputUrl, String userName, String password);

    /**
     * 开启证书认证
     *
     * @param inputUrl: 接入地址
     * @param certPath: 证书全名（包括路径）
     */
    void startCertAuth(String inputUrl, String certPath, String certPassword);

    /**
     * 一次性短信验证码第一次请求
     *
     * @param inputUrl: 接入地址
     * @param phoneNumber:        电话号码
     */
    void startPrimarySmsAuth(String inputUrl, String phoneNumber);

    /**
     * 忘记密码认证第一次请求
     *
     * @param inputUrl      接入地址
     */
    void startPrimaryForgetPwdAuth(String inputUrl);

    /**
     * 开启钉钉排他码认证
     *
     * @param inputUrl: 接入地址
     * @param params:<key,value>
     */
    void startExclusiveDingTalkAuth(String inputUrl, Map<String, String> params);

    /**
     * 开启三方认证（支持钉钉，微信等）
     *
     * @param inputUrl: 接入地址
     * @param params: 认证所需要的参数，map的更新需要根据相关接口去获取
     */
    void startThirdAuth(String inputUrl, Map<String, String> params);

    /**
     * 获取当前认证状态
     */
    SFAuthStatus getAuthStatus();

    /**
     * 开启会话认证
     */
    void startSessionAuth(String inputUrl, String session);

    /*
     * 判断是否在客户端应急下线状态
     * @return boolean   true为应急下线，false为非应急下线
     */
    boolean isInRescueState();

    /**
     * 取消认证，当SDP的状态为未认证时，直接进行取消认证是无效的，必须
     * 发送请求到服务端，当取消成功时会回调{@link
     * SFAuthResultListener #onModifyAuth(SFAuthResult, SFAuthParamContext)},
     * 当取消失败时，则会调用{@link SFAuthResultListener #onAuthError(int,
     * String, SFAuthParamContext)}
     */
    void cancelAuth();

    /**
     * 注册修改认证结果回调
     *
     * @param listener 回调接口
     */
    void setAuthResultListener(SFAuthResultListener listener);

    /**
     * 注册可信设备相关回调
     *
     * @param listener 回调接口
     */
    void setTrustDeviceListener(SFTrustDeviceListener listener);

    /**
     * 是否SDP服务器
     *
     * @return true为sdp服务器，false为l3vpn服务器
     */
    boolean isSDPServer();

    /**
     * Returns the log directory as a plain path string. packLog returns a String, and uploadLog,
     * reUploadLog and refuseUploadLog each take a report directory string, but this interface does
     * not itself tie those values together.
     */
    String getSDKLogDir();

    /**
     * Emulator detection is a separate query from isDeviceRooted; a caller that wants both checks
     * must call both.
     */
    boolean isRunOnEmulator();

    /**
     * 打包日志文件
     */
    String packLog(String reportId);

    /**
     * 上传日志文件
     *
     * @param reportDir
     */
    void uploadLog(String reportDir);

    /**
     * 注册日志上传监听事件
     *
     * @param listener
     */
    void setUploadLogListener(SFUploadLogListener listener);

    /**
     * 判断设备是否已Root
     */
    boolean isDeviceRooted();

    /**
     * 设置是否使能debug开关
     */
    void enableDebugLog(boolean isDebug);

    /**
     * 支持初始化sdp相关功能，使用指定的参数
     * <p>
     * 由于升级之前的客户端数据迁移问题， 如果是重新升级后的第一次运行此函数需要先调用
     * {@link #isNeedMigrateData}查询是否需要迁移, 如果
     * {@link #isNeedMigrateData} = true 则需要在调此函数之前调用 {@link #doMigrateSandBoxData}函数
     *
     * @param context:
     * @param mode
     * @param param
     */
    void initSDK(Context context, SFSDKMode mode, int param, Map<SFSDKExtras, String> extras);

    /**
     * 判断是否需要迁移老版本保存的认证信息， 由于版本的变更，相关认证信息需要从之前的保存位置拷贝到新的位置上
     * 在应用第一次运行时需要调用此函数检查是否需要迁移，如果函数返回true，则需要
     * 调用{@link #doMigrateSandBoxData}函数实现认证信息的迁移.
     *
     * @param context: 上下文对象
     * @return true:   需要迁移数据
     * false:  不需要迁移数据
     */
    boolean isNeedMigrateData(Context context);

    /**
     * 进行认证信息的数据迁移
     * 在应用第一次运行时调用{@link #isNeedMigrateData}返回true的情况下，
     * 此函数需要在初始化函数之前调用
     *
     * @param context: 上下文对象
     */
    void doMigrateSandBoxData(Context context);

    /**
     * 应用一次性短信进行二次认证
     *
     * @param response 一次性短信第二次验证码
     */
    void doSecondaryAuth(SFAuthType authType, Map<String, String> response);

    /**
     * 在请求密码策略的时候重新获取验证码请求
     */
    void regetRandCode(SFRegetRandCodeListener listener);

    /**
     * 在登录过程中获取短信验证码
     */
    void regetSmsCode(SFRegetSmsListener listener);

    /**
     * Works like regetSmsCode but also passes an authId, and reports through the same
     * SFRegetSmsListener type. Callers that hold an authId pick this one; both methods are part of
     * the contract and must be kept in step.
     */
    void regetSmsCodeWidthAuthId(String authId, SFRegetSmsListener listener);

    /**
     * 注册强制下线监听
     *
     * @param listener
     */
    void registerLogoutListener(SFLogoutListener listener);

    /**
     * 注销强制下线监听
     *
     * @param listener
     */
    void unregisterLogoutListener(SFLogoutListener listener);

    /**
     * 清理多SDK策略下发的注册
     */
    void clearLogoutListeners();

    /**
     * 清理数据
     */
    void clearApplicationData(Context context);

    /**
     * 判断系统是否设置了密码（密码，图案，指纹等）
     */
    boolean isKeyguardSecure(Context context);

    /**
     * 设置通用通知监听
     *
     * @param listener
     */
    void setGenericNotificationListener(SFGenericNotificationListener listener);

    /**
     * 注销
     */
    void logout();

    /**
     * 重新上传日志文件
     *
     * @param reportDir
     */
    void reUploadLog(String reportDir);

    /**
     * 放弃上传日志文件，删除本地日志
     *
     * @param reportDir
     */
    void refuseUploadLog(String reportDir);

    /**
     * 重置密码
     *
     * @param listener
     */
    void resetPassword(String oldPassword, String newPassword, SFResetPasswordListener listener);

    /**
     * 密码不符合策略，获取密码策略信息
     *
     * @param listener
     */
    void getPswStrategy(SFGetPswStrategyListener listener);

    /**
     * 是否允许重置密码
     */
    boolean allowResetPassword();

    /**
     * 公共的HTTPS请求，用于获取SDP相关的信息，如封网公告、系统公告
     *
     * @param url:      请求地址
     * @param userCode: 用户标识，
     */
    void commonHttpsRequest(String url, String userCode, String password, SFCommonHttpsRequestListener listener);

}
