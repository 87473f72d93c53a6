// Stand-in for the SDK's WebChromeClient wrapper: logs the page console, then calls the app's own client.
package com.garsadex.sdk.sso.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class Garsadex_b extends WebChromeClient {

    private final Garsadex_c listener;
    private WebChromeClient client;

    public Garsadex_b(Garsadex_c listener) {
        this.listener = listener;
    }

    public void Garsadex_a(WebChromeClient client) {
        this.client = client;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        boolean handled = listener.Garsadex_a(consoleMessage);
        return client != null ? client.onConsoleMessage(consoleMessage) : handled;
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        listener.Garsadex_a(message, lineNumber, sourceID);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (client != null) {
            client.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (client != null) {
            client.onReceivedTitle(view, title);
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return client != null && client.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return client != null && client.onJsConfirm(view, url, message, result);
    }
}
