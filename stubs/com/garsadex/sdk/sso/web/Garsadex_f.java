// Stand-in for the SDK's WebViewClient wrapper: tells the SSO page listener, then the app's own client.
package com.garsadex.sdk.sso.web;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Garsadex_f extends WebViewClient {

    private final Garsadex_g listener;
    private WebViewClient client;

    public Garsadex_f(Garsadex_g listener) {
        this.listener = listener;
    }

    public void Garsadex_a(WebViewClient client) {
        this.client = client;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return client != null && client.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        listener.Garsadex_a(view, url);
        if (client != null) {
            client.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        listener.Garsadex_b(view, url);
        if (client != null) {
            client.onPageFinished(view, url);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        listener.Garsadex_a(view, oldScale, newScale);
        if (client != null) {
            client.onScaleChanged(view, oldScale, newScale);
        }
    }
}
