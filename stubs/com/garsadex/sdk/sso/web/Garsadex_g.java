// Stand-in for the SDK's WebView page listener: page started, page finished and zoom changes.
package com.garsadex.sdk.sso.web;

import android.webkit.WebView;

public interface Garsadex_g {

    void Garsadex_a(WebView webView, String url);

    void Garsadex_b(WebView webView, String url);

    void Garsadex_a(WebView webView, float oldScale, float newScale);
}
