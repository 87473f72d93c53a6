// Stand-in for the SDK's SSO UI strings shown by the verify-code dialog.
package com.garsadex.sdk.sso;

final class SsoStrings {

    static final String TITLE = "请输入录制验证码";
    static final String POSITIVE_BUTTON = "确定";
    static final String NEGATIVE_BUTTON = "取消";
    static final String INVALID_LENGTH_MESSAGE = "验证码应为4位";
    static final String CONNECT_FAILED_MESSAGE = "连接服务器失败，请稍后重试";
    static final String PROGRESS_MESSAGE = "正在验证…";

    private SsoStrings() {
    }
}
