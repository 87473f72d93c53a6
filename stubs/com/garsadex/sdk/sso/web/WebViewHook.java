// Stand-in for the SDK's WebView hook entry: installs the WebView SSO monitor's provider hook.
package com.garsadex.sdk.sso.web;

public final class WebViewHook {

    private static final WebViewHook INSTANCE = new WebViewHook();

    private WebViewHook() {
    }

    public static WebViewHook getInstance() {
        return INSTANCE;
    }

    public boolean install() {
        return WebViewSSOMonitor.getInstance().installWebViewHook();
    }
}
