// Stand-in for the SDK's auth mode enum.
package com.garsadex.sdk.base;

public enum SFAuthMode {
    Unknown,
    LoginAuth,
    CommonHttpsAuth,
    ForgetPwdAuth,
    PrimarySmsAuth,
    GatewayRescue
}
