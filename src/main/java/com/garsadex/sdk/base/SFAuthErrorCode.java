/*
 * Gives each named authentication or logout error a fixed integer code, which intValue returns.
 * Constants are listed in ascending order of that code, and every code shown is distinct, so the
 * declaration order that ordinal() and compareTo use follows the numeric order. Ordinals are still
 * not the codes, so store or compare codes through intValue. The codes fall into blocks by leading
 * digits: 60 alone, 1000s for account, credential, certificate, ticket, SMS, EMM, HID and CAP
 * token failures, 2000s for connection and request setup, 3000s for password change and login
 * state, then 4001, 5999 and the 6000s for SDP and terminal checks. The enum has no lookup from an
 * int back to a constant, so a caller holding a raw code must scan values() and match intValue
 * itself.
 */
package com.garsadex.sdk.base;

/**
 * SDK认证错误码
 */

public enum SFAuthErrorCode {
    /**
     * 服务端证书不受CSSO信任，可以忽略错误继续登录
     */
    AUTH_ERROR_SERVER_CERTIFICATE_NOT_TRUST       (60),

    /**
     * 预留
     */
    AUTH_ERROR_CODE_NONE                          (1000),

    /**
     * 服务器忙，请稍后再试
     */
    AUTH_ERROR_SERVER_BUSY                        (1001),

    /**
     * 系统禁止认证登录
     */
    AUTH_ERROR_TIME_DENY                          (1002),

    /**
     * 未开启此种认证
     */
    AUTH_ERROR_AUTH_TYPE_DISABLE                  (1003),

    /**
     * 不是同一用户
     */
    AUTH_ERROR_NOT_SAME_USER                      (1004),

    /**
     * 无效的认证方式组合
     */
    AUTH_ERROR_AUTH_COMBINATION_INVALID           (1005),

    /**
     * 超过授权用户数
     */
    AUTH_ERROR_LICENSED_USER_LIMIT                (1006),

    /**
     * 超过所在用户组的最大在线人数
     */
    AUTH_ERROR_GROUP_USER_LIMIT                   (1007),

    /**
     * 帐号已被锁定
     */
    AUTH_ERROR_ACCOUNT_LOCKED                     (1008),

    /**
     * 来源IP已被锁定
     */
    AUTH_ERROR_IP_LOCKED                          (1009),

    /**
     * IP 错误次数超过最大限制
     */
    AUTH_ERROR_IP_NEED_WORD_VERIFICATION          (1010),

    /**
     * 扫码登录session超时
     */
    AUTH_ERROR_SESSION_TIMEOUT                    (1011),

    /**
     * 密码错误
     */
    AUTH_ERROR_PASSWOR_INVALID                    (1101),

    /**
     * 用户过期
     */
    AUTH_ERROR_USER_EXPIRE                        (1102),

    /**
     * 用户被禁用
     */
    AUTH_ERROR_USER_DISABLE                       (1103),

    /**
     * 已记住密码需要重新输入
     */
    AUTH_ERROR_USER_TIMEOUT                       (1104),

    /**
     * 验证码错误
     */
    AUTH_ERROR_CHARACTERS_INCORRECT               (1105),

    /**
     * 用户错误次数超过最大限制
     */
    AUTH_ERROR_USER_NEED_WORD_VERIFICATION        (1106),

    /**
     * LDAP服务器认证失败
     */
    AUTH_ERROR_LDAP_SERVER_FAILED                 (1107),

    /**
     * 证书无效
     */
    AUTH_ERROR_CERTIFICATE_INVALID                (1201),

    /**
     * 证书的认证方式没有开启
     */
    AUTH_ERROR_CERTIFICATE_AUTH_DISABLE           (1202),

    /**
     * 证书已经吊销
     */
    AUTH_ERROR_CERTIFICATE_REVOKED                (1203),

    /**
     * 证书验证失败
     */
    AUTH_ERROR_CERTIFICATE_CODE_ERR               (1204),

    /**
     * 证书验签失败
     */
    AUTH_ERROR_CERTIFICATE_SIGN_INVALID           (1205),

    /**
     * 证书还未生效
     */
    AUTH_ERROR_CERTIFICATE_NOT_EFFECT             (1206),

    /**
     * 证书已过期
     */
    AUTH_ERROR_CERTIFICATE_EXPIRE                 (1207),

    /**
     * 票据认证：票据失效或者已过期
     */
    AUTH_ERROR_TICKET_MOBID_INVALID               (1301),

    /**
     * 票据认证：票据有效，但是没有对应的用户
     */
    AUTH_ERROR_TICKET_CODEID_INVALID              (1302),

    /**
     * 票据认证：无法获取认证URL
     */
    AUTH_ERROR_TICKET_PASS_CLOSE                  (1303),

    /**
     * 票据认证：未知错误
     */
    AUTH_ERROR_TICKET_UNKOWN                      (1304),

    /**
     * 发送短信口令失败
     */
    AUTH_ERROR_SEND_SMS_MESSAGE                   (1401),

    /**
     * 短信口令认证：口令错误
     */
    AUTH_ERROR_SMS_PASSWORD_INVALID               (1402),

    /**
     * 短信口令认证：手机号未绑定
     */
    AUTH_ERROR_NOT_SET_PHONE_NUMBER               (1403),

    /**
     * 短信口令认证：手机号不正确
     */
    AUTH_ERROR_PHONE_NUMBER_INCORRECT             (1404),

    /**
     * 短信口令认证：验证码过期
     */
    AUTH_ERROR_SMS_PASSWORD_EXPIRE                (1405),

    /**
     * EMM: 当前设备未认证
     */
    AUTH_ERROR_EMM_NOT_AUTHORZATION               (1501),

    /**
     * EMM: 当前设备上限
     */
    AUTH_ERROR_EMM_DEVICE_LIMIT                   (1502),

    /**
     * EMM:当前设备被冻结
     */
    AUTH_ERROR_EMM_DEVICE_FROZEN                  (1503),

    /**
     * EMM: 设备信任失败
     */
    AUTH_ERROR_EMM_FAILED                         (1504),

    /**
     * EMM:网络错误
     */
    AUTH_ERROR_EMM_NETWORK_ERROR                  (1505),

    /**
     * EMM: 加密秘钥获取失败
     */
    AUTH_ERROR_EMM_CRYPTO_KEY                     (1506),

    /**
     * HID:认证失败
     */
    AUTH_ERROR_HID_VERIFY_FAILED                  (1601),

    /**
     * HID:令牌已经存在但未审批
     */
    AUTH_ERROR_HID_EXIST_NOTPASSED                (1602),

    /**
     * HID:令牌已失效
     */
    AUTH_ERROR_HID_INVALID                        (1603),

    /**
     * HID:设备上限
     */
    AUTH_ERROR_HID_LIMIT                          (1604),

    /**
     * HID:更新失败，联系IT
     */
    AUTH_ERROR_HID_UPDATE_FAILED                  (1605),

    /**
     * HID: 分组超过设备上限
     */
    AUTH_ERROR_HID_GROUP_LIMIT                    (1606),

    /**
     * HID:分组内序列号超过上限
     */
    AUTH_ERROR_HID_SN_LIMIT                       (1607),

    /**
     * HID: 认证失败
     */
    AUTH_ERROR_HID_FAILED                         (1608),

    /**
     * HID :提示与审批失败
     */
    AUTH_ERROR_HID_SUBMIT_FAILED                  (1609),

    /**
     * HID: 手机号无效
     */
    AUTH_ERRPR_HID_CELLNUM_INVALID                (1610),

    /**
     * HID: 信息收集失败
     */
    AUTH_ERROR_HID_COLLECT_FAILED                 (1611),

    /**
     * CAP令牌口令：外部认证服务器未配置
     */
    AUTH_ERROR_NO_EXTERNAL_SERVER                 (1701),

    /**
     * CAP令牌口令验证错误: 口令错误
     */
    AUTH_ERROR_TOKEN_PASSWORD_INCORRECT           (1702),

    /**
     * CAP令牌口令验证错误: 应答密码错误
     */
    AUTH_ERROR_CHALLENGE_FAILED                   (1703),

    /**
     * CAP令牌口令应答时间过期
     */
    AUTH_ERROR_CHALLENGE_TIMEOUT                  (1704),

    /**
     * 网络连接失败，无法连接到VPN
     */
    AUTH_ERROR_CONNECT_VPN_FAILED                 (2001),

    /**
     * URL无效
     */
    AUTH_ERROR_URL_INVALID                        (2002),

    /**
     * 域名解析失败
     */
    AUTH_ERROR_DOMAN_RESOLVE_FAILED               (2003),

    /**
     * 手机已Root
     */
    AUTH_ERROR_CRACKED_PHONE                      (2004),

    /**
     * 移动线路选择失败
     */
    AUTH_ERROR_SELECT_LINE_FAILED                 (2005),

    /**
     * 网络不可用， 无法请求
     */
    AUTH_ERROR_NET_INVALID                        (2006),

    /**
     * 地址格式错误
     */
    AUTH_ERROR_ADDRESS_FORMAT                     (2007),

    /**
     * 连接超时，SDK或SVPN连接超时
     */
    AUTH_ERROR_CONN_TIMEOUT                       (2008),

    /**
     * 该用户处于应急下线环境，无法连接服务器
     */
    AUTH_ERROR_CONNECT_RESCUE                     (2009),

    /**
     * Starts the run 2101 to 2114, which has no descriptions, so the constant names are the only
     * labels here. The run sits between 2009 and the 2201 block, so it has room for codes up to
     * 2200.
     */
    AUTH_ERROR_AUTH_PARAM_EMPTY                   (2101),

    AUTH_ERROR_AUTH_TYPE_INVALID                  (2102),

    AUTH_ERROR_CERTIFICATE_NOT_EXIST              (2103),

    AUTH_ERROR_CERTIFICATE_TYPE_ERROR             (2104),

    /**
     * Ticket-related constants also appear in the 1301 to 1304 block. This one is numbered in the
     * 2100 run, so a caller that handles ticket errors by number range will not catch it with the
     * 1300 block.
     */
    AUTH_ERROR_TICKET_AUTH_DISABLE                (2105),

    /**
     * 构建请求失败
     */
    AUTH_ERROR_BUILD_REQUEST                      (2106),

    /**
     * Separate from AUTH_ERROR_SESSION_TIMEOUT (1011) and AUTH_ERROR_SESSION_EXPIRED (2202).
     * Session handling that switches on codes has to list each of the three explicitly.
     */
    AUTH_ERROR_SESSION_INVALID                    (2107),

    AUTH_ERROR_AUTH_TYPE_UNSPPORT                 (2108),

    AUTH_ERROR_STATUS_ERROR                       (2109),

    /**
     * Falls in the 2100 run, apart from the 1601 to 1611 HID block. A check such as code / 100 ==
     * 16 leaves it out.
     */
    AUTH_ERROR_HID_GET_ERROR                      (2110),

    AUTH_ERROR_AUTH_INIT_ERROR                    (2111),

    AUTH_ERROR_AUTH_PARAM_ERROR                   (2112),

    /**
     * Certificate constants appear in two places, 1201 to 1207 and 2103, 2104 and 2113. Any range
     * test on the certificate block misses these three.
     */
    AUTH_ERROR_CERTIFICATE_WRONG_PWD              (2113),

    /**
     * Last member of the undescribed run. The next constant jumps to 2201, so 2115 to 2200 are
     * free. A new code in this group should take the next free number, because the constructor
     * accepts any int and nothing stops two constants from sharing one.
     */
    AUTH_ERROR_AUTH_FAILED                        (2114),

    /**
     * 开启L3VPN代理失败
     */
    AUTH_ERROR_START_L3VPN_FAILED                 (2201),

    /**
     * 会话超时
     */
    AUTH_ERROR_SESSION_EXPIRED                    (2202),

    /**
     * 修改密码超时
     */
    AUTH_ERROR_CHPWD_TIMEOUT                      (3001),

    /**
     * 没有修改密码权限
     */
    AUTH_ERROR_CHPWD_NO_PERMISSION                (3002),

    /**
     * 获取用户信息失败
     */
    AUTH_ERROR_CHPWD_GETINFO_FAIL                 (3003),

    /**
     * 旧密码错误
     */
    AUTH_ERROR_CHPWD_WRONG_PWD                    (3004),

    /**
     * 系统忙，请重试
     */
    AUTH_ERROR_CHPWD_SYSTEM_BUSY                  (3005),

    /**
     * 该帐号不能修改密码
     */
    AUTH_ERROR_CHPWD_FORBID_CHGPWD                (3006),

    /**
     * 未登录
     */
    AUTH_ERROR_VPN_NOT_LOGIN                      (3007),

    /**
     * 新密码与旧密码相同
     */
    AUTH_ERROR_NEW_PASSWORD_SAME_AS_OLD           (3008),

    /**
     * 密码安全策略错误
     */
    AUTH_ERROR_CHPWD_SAFE_POLICY                  (3009),

    /**
     * 密码重置失败
     */
    AUTH_ERROR_CHPWD_FAILED                       (3010),

    /**
     * 未开启用户修改密码
     */
    AUTH_ERROR_CHPWD_RIGHT_CHGPWD                 (3013),

    /**
     * 权限未开启，请查看用户手册
     */
    AUTH_ERROR_CHPWD_RIGHT_CHGNOTE                (3014),

    /**
     * 新密码长度不能超过{0}个字符
     */
    AUTH_ERROR_CHPWD_NEWPWD_TOO_LONG              (3015),

    /**
     * 上传客户端信息失败
     */
    AUTH_ERROR_UPLAOD_DEVICE_INFO_FAILED          (3016),

    /**
     * 网络错误: 该用户已经已经设置为IPv6 only安全设置，无法连接IPv4？
     */
    AUTH_ERROR_IPV6_TO_TPV4_ONLY                  (3017),

    /**
     * 网络错误，该用户已经被设置为IPv4 Only，无法连接IPv6？
     */
    AUTH_ERROR_IPV4_TO_TPV6_ONLY                  (3018),

    /**
     * 用户名过长
     */
    AUTH_ERROR_USERNAME_TOO_LONG                  (3019),

    /**
     * 账号已经登录
     */
    AUTH_ERROR_ALREADY_LOGIN                      (3020),

    /**
     * 账号已经登出
     */
    AUTH_ERROR_ALREADY_LOGOUT                     (3021),

    /**
     * 主认证应用改变
     */
    AUTH_ERROR_MAIN_APP_CHANGED                   (3022),

    /**
     * 消息发送失败
     */
    AUTH_ERROR_FORWARD_FAILED                     (3101),

    /**
     * Only member of the 3200 block and, like the 2101 to 2114 run, it has no description. Its
     * name is declared here as it stands.
     */
    AUTH_ERROR_OUT_OF_MEMORY                      (3201),

    /**
     * 其它错误
     */
    AUTH_ERROR_OTHER_ERROR                        (4001),

    /**
     * 登出原因未知
     */
    LOGOUT_UNKNOWN_REASON                         (5999),

    /**
     * SDP本地配置错误
     */
    AUTH_ERROR_SDP_LOCAL_CONFIG_ERROR             (6001),

    /**
     * SDP: 新密码过长
     */
    AUTH_ERROR_SDP_CHPWD_NEWPWD_TOO_LONG          (6015),

    /**
     * SDP动态口令解析预认证失败
     */
    AUTH_ERROR_SDP_PARSE_TOTP_PRE_MSG_FAILED      (6030),

    /**
     * SDP动态口令认证绑定失败
     */
    AUTH_ERROR_SDP_TOTP_NO_BIND                   (6031),

    /**
     * 终端合规认证失败
     */
    AUTH_ERROR_AUTHOR_UEM_ERROR                   (6040),

    /**
     * 终端配套余量不足
     */
    AUTH_ERROR_AUTHOR_UEM_INSUFFICIENT            (6041),

    /**
     * 账号被冻结
     */
    AUTH_ERROR_AUTHOR_UEM_FROZEN                  (6042),

    /**
     * 账号无信任权限
     */
    AUTH_ERROR_AUTHOR_UEM_NO_PERMISSION           (6043);

    /**
     * Holds the numeric code for this constant. It is private, and only the constructor writes to
     * it, so each constant keeps the value from its declaration for the life of the class. It is
     * not marked final, so the compiler does not enforce that.
     */
    private int mValue;

    /**
     * Enum constructors are implicitly private. Java runs this one once for each constant when
     * SFAuthErrorCode is initialized, before any caller can reach the constants.
     */
    SFAuthErrorCode(int value) {
        // Stores the argument unchanged, with no range or uniqueness check. For example,
        // AUTH_ERROR_SERVER_BUSY(1001) leaves mValue at 1001.
        this.mValue = value;
    }

    /**
     * Returns the stored code, not the position in the list. AUTH_ERROR_CODE_NONE is the second
     * constant, so its ordinal() is 1, but intValue() returns 1000.
     * AUTH_ERROR_SERVER_CERTIFICATE_NOT_TRUST has ordinal 0 and returns 60.
     */
    public int intValue() {
        // Reads the field directly, so every call on the same constant gives the same int.
        return this.mValue;
    }
}
