package com.garsadex.sdk.base;

/**
 * Each constant carries a fixed integer. Callers identify a code by value(), never by ordinal() or
 * declaration order, so every number in this enum must stay distinct.
 */
public enum SFErrorCode {
    
    // 基本错误
    SF_ERROR_CODE_CONNECT_SERVER(7), // 7 连接服务器错误
    SF_ERROR_CODE_CONNECT_TIME_OUT(28), // 28 连接超时
    SF_ERROR_CODE_SSL_CONNECT_ERROR(35), // 35
    /**
     * 302 stands outside the grouped ranges that begin at 1000.
     */
    SF_ERROR_CODE_CONNECT_ERROR(302),   // 无网络

    // 认证通知类错误
    SF_ERROR_CODE_NONE(1000), // 无
    SF_ERROR_SERVER_BUSY(1001),// 服务器忙
    SF_ERROR_TIME_DENY(1002),    // 本时间段不允许登录
    SF_ERROR_AUTH_TYPE_DISABLE(1003),// 认证方式被禁用
    SF_ERROR_NOT_SAME_USER(1004),  // 用户名不一致
    SF_ERROR_AUTH_COMBINATION_INVALID(1005), // 用户认证方式无效，非双因素、三因素等
    SF_ERROR_LICENSED_USER_LIMIT(1006), // 达到授权用户数限制
    SF_ERROR_GROUP_USER_LIMIT(1007),
    SF_ERROR_ACCOUNT_LOCKED(1008), // 账号已锁定
    SF_ERROR_IP_LOCKED(1009), // IP已锁定
    SF_ERROR_IP_NEED_WORD_VERIFICATION(1010), // 需要验证码

    // 用户账号方式认证错误
    SF_ERROR_PASSWOR_INVALID(1101),// 用户名或密码错误
    SF_ERROR_USER_EXPIRE(1102),     // 用户已过期
    SF_ERROR_USER_DISABLE(1103),   // 用户已停用
    SF_ERROR_USER_TIMEOUT(1104),   // 本日允许登录时间用完
    SF_ERROR_CHARACTERS_INCORRECT(1105),
    SF_ERROR_USER_NEED_WORD_VERIFICATION(1106),

    // 证书认证错误
    SF_ERROR_CERTIFICATE_INVALID(1201),// 证书认证失败：一般是证书配置错误引起的
    SF_ERROR_CERTIFICATE_AUTH_DISABLE(1202), // 证书认证被禁用
    SF_ERROR_CERTIFICATE_REVOKED(1203),// 证书已吊销
    SF_ERROR_CERTIFICATE_CODE_ERR(1204), // 证书code摘要不一致
    SF_ERROR_CERTIFICATE_SIGN_INVALID(1205), // 颁发证书校验失败，签名不一致
    SF_ERROR_CERTIFICATE_NOT_EFFECT(1206), // 证书未生效
    SF_ERROR_CERTIFICATE_EXPIRE(1207), // 证书过期

    // 动态令牌认证错误
    SF_ERROR_TICKET_MOBID_INVALID(1301), // 动态令牌mobid无效
    SF_ERROR_TICKET_CODEID_INVALID(1302), // 授权码不正确
    SF_ERROR_TICKET_PASS_CLOSE(1303), // vpn不允许动态口令认证
    SF_ERROR_TICKET_UNKOWN(1304),// 未知错误

    // 短信认证错误
    SF_ERROR_SEND_SMS_MESSAGE(1401),// 短信发送失败
    SF_ERROR_SMS_PASSWORD_INVALID(1402),// 短信密码不正确
    SF_ERROR_NOT_SET_PHONE_NUMBER(1403),// 短信认证用户未设置手机号，请修改认证方式
    SF_ERROR_PHONE_NUMBER_INCORRECT(1404), // 手机号码不正确

    // EMM认证错误
    SF_ERROR_EMM_NOT_AUTHORZATION(1501), // 用户需要安全桌面验证
    SF_ERROR_EMM_DEVICE_LIMIT(1502), // 设备达到数量限制
    SF_ERROR_EMM_DEVICE_FROZEN(1503),
    SF_ERROR_EMM_FAILED(1504), // emm状态错误

    //硬件特征码认证错误
    SF_ERROR_HID_VERIFY_FAILED(1601), // 校验失败
    SF_ERROR_HID_EXIST_NOTPASSED(1602), // 硬件码存在但未通过审核
    SF_ERROR_HID_INVALID(1603), // 硬件特征码无效！
    SF_ERROR_HID_LIMIT(1604), // 达到特征码提交数量限制
    SF_ERROR_HID_UPDATE_FAILED(1605), // 特征码更新失败
    SF_ERROR_HID_GROUP_LIMIT(1606), // 用户/设备组被限制
    SF_ERROR_HID_SN_LIMIT(1607), // 移动用户SN限制
    SF_ERROR_HID_FAILED(1608), // 特征码认证失败
    SF_ERROR_HID_SUBMIT_FAILED(1609),// 提交特征码失败

    // 第三方动态口令认证错误
    SF_ERROR_NO_EXTERNAL_SERVER(1701),// 外部动态口令认证服务器不可达
    SF_ERROR_TOKEN_PASSWORD_INCORRECT(1702),    // 验证码不正确
    SF_ERROR_CHALLENGE_FAILED(1703), // 动态口令服务器发generateChallenge失败
    SF_ERROR_CHALLENGE_TIMEOUT(1704), // 动态口令服务器发generateChallenge超时

    // 其它码
    SF_ERROR_CONNECT_VPN_FAILED(2001), // 连接VPN失败
    SF_ERROR_URL_INVALID(2002), // 地址不合法，无法连接VPN
    SF_ERROR_DOMAN_RESOLVE_FAILED(2003), // 域名解析失败
    SF_ERROR_CRACKED_PHONE(2004), // 手机被破解
    SF_ERROR_SELECT_LINE_FAILED(2005), // 选路失败
    SF_ERROR_NET_INVALID(2006), // 当前网络无效
    SF_ERROR_ADDRESS_FORMAT(2007), // 地址格式不正确，请输入合法的地址
    SF_ERROR_CONN_TIMEOUT(2008),
    SF_ERROR_CONNECT_RESCUE(2009),

    // 客户端错误
    SF_ERROR_AUTH_PARAM_EMPTY(2101), // 认证方式参数为空
    SF_ERROR_AUTH_TYPE_INVALID(2102), // 认证方式参数错误无效
    SF_ERROR_CERTIFICATE_NOT_EXIST(2103), // 未找到匹配证书
    SF_ERROR_CERTIFICATE_TYPE_ERROR(2104), // 证书类型无效
    SF_ERROR_TICKET_AUTH_DISABLE(2105), // 管理员禁止了动态口令认证
    SF_ERROR_BUILD_REQUEST(2106), // 认证流程构造认证请求数据包时出错
    SF_ERROR_SESSION_INVALID(2107), // SESSION无效，连接已断开
    SF_ERROR_AUTH_TYPE_UNSPPORT(2108), // 不支持的认证方式
    SF_ERROR_STATUS_ERROR(2109),// 子认证码非法
    SF_ERROR_HID_GET_ERROR(2110),// 获取硬件特征码信息失败
    SF_ERROR_AUTH_INIT_ERROR(2111),// 认证初始化失败

    /**
     * This block is not contiguous: 2202 and 2204–2207 are unused in this enum.
     */
    SF_ERROR_START_L3VPN_FAILED(2201),//激活虚接口（跨平台传输set uri ip port token，ip地址或token错误会报此错误）失败
    SF_ERROR_AUTH_STATUE(2203),//认证状态无效//认证过成功才能登出，未认证或认证过程中登出则报此错误
    SF_ERROR_AUTH_TERMINAL_CANCLE_UNBIND(2208),// 取消绑定后直接点登出，则报此错

    SF_ERROR_AUTH_TERMINAL_UNBIND_UNSPPORT(2209),// 不支持解绑操作

    // sdk新增错误码
    SF_ERROR_CHPWD_TIMEOUT(3001),//超时
    SF_ERROR_CHPWD_NO_PERMISSION(3002),//无权修改
    SF_ERROR_CHPWD_GETINFO_FAIL(3003),//获取信息失败
    SF_ERROR_CHPWD_WRONG_PWD(3004),//原密码错误
    SF_ERROR_CHPWD_SAFE_POLICY(3005),//新密码违反安全策略
    SF_ERROR_CHPWD_FAILED(3006),//修改密码失败
    SF_ERROR_VPN_NOT_LOGIN(3007),// 未登录，不支持修改密码
    SF_ERROR_NEW_PASSWORD_SAME_AS_OLD(3008),// 新旧密码相同

    /**
     * 3021, 3101 and 3201 each stand alone in their hundred.
     */
    SF_AUTH_ERROR_ALREADY_LOGOUT(3021),           // 已经登出
    
    SF_ERROR_FORWARD_FAILED(3101),             // 代填失败
    SF_ERROR_OUT_OF_MEMORY(3201),		//申请内存失败


    SF_ERROR_OTHER_ERROR(4001),                 // 其他无法识别的错误


    // ip 错误
    SF_ERROR_IP(5001),				//IP错误
    SF_ERROR_IP_CONFLIC(5005), 		//IP冲突
    SF_ERROR_IP_SHORTAGE(5006),		//IP不足
    SF_ERROR_IP_KICK(5007),			//IP被踢
    SF_ERROR_IP_OTHER(5008),		//Ip其它
    SF_ERROR_IP_QUIT(5009),			//退出IP协议
    SF_ERROR_IP_RECV(5010),			//接收信息失败
    SF_ERROR_IP_RESET(5011), 		//重置IP
    SF_ERROR_IP_RECONNECT(5012), 	//重连IP
    
    // OAuth2.0错误码，使用8位数
    SF_ERROR_USERNAME_OR_PASSWORD(75500000), // 用户名或密码错误
    SF_ERROR_SESSION_TIME_OUT(75500001), // 会话超时
    SF_ERROR_INVALID_SESSION(75500002), // 非法会话
    SF_ERROR_DEVICE_HAS_BINDED_TO_OTHER(75500312), // 绑定设备认证时，服务器返回此码表示此设备已经绑定其它帐号或用户名不存在
    SF_ERROR_BIND_DEVICE_APPLIED(75500501), // 已申请绑定设备，等待管理员审核，请耐心等待
    SF_ERROR_REBIND_DEVICE_OVER_LIMIT(75500311), // 超过普通用户重新绑定设备流程次数
    
    // 日志收集相关错误码
    SF_ERROR_COLLECT_LOG_TASK_NOT_EXIST(80000000), // 要收集的日志任务不存在
    SF_ERROR_COLLECT_LOG_TASK_COMPLETE(80000001), // 日志任务已经处理
    SF_ERROR_COLLECT_LOG_REUPLOAD_DISABLED(80000004), // 服务器上传日志关闭,在认证接口报这个错误码关联上传日志功能禁用，不需要再进行客户端上传日志或对端服务器上传日志调用

    /**
     * These belong to the 755xxxxx range above even though they are declared after the
     * log-collection codes.
     */
    SF_ERROR_GRAPHIC_VERIFICATION_CODE(75500308), // 检查到智能锁定，需要图形验证码验证，调用在线认证接口验证码验证接口，服务器下发图形验证码认证参数，curl登陆时需要提交URL和cookie
    SF_ERROR_UPDATE_PWD_STRATEGY(75500408), // 用户密码过期，需要强制修改密码
    SF_ERROR_ADMIN_UNAUTHORIZED(79100003); // 管理员登录未授权(79100003)

    /**
     * This is assigned only by the constructor, so each constant keeps the number it was declared
     * with.
     */
    private int value;

    SFErrorCode(int value) {
            this.value = value;
    }

    /**
     * This returns the declared number, not the ordinal. For example, SF_ERROR_CERTIFICATE_REVOKED
     * gives 1203.
     */
    public int value() {
            return value;
    }

}
