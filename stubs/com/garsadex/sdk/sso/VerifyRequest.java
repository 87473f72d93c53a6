// Stand-in for the gateway's record-code check: the logged-in account's entry in the core stand-in's account file decides.
package com.garsadex.sdk.sso;

import android.text.TextUtils;

import com.garsadex.sdk.sso.adapter.DefaultSsoDataProvider;

import org.json.JSONObject;

class VerifyRequest {

    private final String errorMessage;

    /** Checks the code; a right one gives the recording its code and, unless given, the account's record address. */
    VerifyRequest(String url, String code) {
        JSONObject sso = DefaultSsoDataProvider.accountSso();
        if (sso == null || TextUtils.isEmpty(sso.optString("record_code"))) {
            errorMessage = "当前账号未开启登录录制";
        } else if (!sso.optString("record_code").equalsIgnoreCase(code)) {
            errorMessage = "验证码错误，请重新输入";
        } else {
            errorMessage = null;
            SSOConfig.put("rand_code", code);
            SSOConfig.put("record_url", TextUtils.isEmpty(url) ? sso.optString("record_url", null) : url);
        }
    }

    boolean isSuccess() {
        return errorMessage == null;
    }

    String getErrorMessage() {
        return errorMessage;
    }
}
