// Stand-in for the SDK's JavaScript bridge: the page script reports its controls and the user's typing through it.
package com.garsadex.sdk.sso.web;

import android.webkit.JavascriptInterface;

public class SSOJavaScriptBridge {

    public interface Garsadex_a {
        /** The page's controls changed. */
        void Garsadex_a();

        /** A report of the page's controls begins. */
        void Garsadex_a(String token);

        void Garsadex_b(String token);

        void Garsadex_a(String token, String chunk);

        /** The user typed into a custom control. */
        void Garsadex_a(String codeId, String key, String id, String tag, String extra, String value);
    }

    private volatile Garsadex_a listener;

    public void setWebPageEventListener(Garsadex_a listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void onHierarchyChanged() {
        Garsadex_a l = listener;
        if (l != null) {
            l.Garsadex_a();
        }
    }

    @JavascriptInterface
    public void onHierarchyStart(String token) {
        Garsadex_a l = listener;
        if (l != null) {
            l.Garsadex_a(token);
        }
    }

    @JavascriptInterface
    public void onHierarchyChunk(String token, String chunk) {
        Garsadex_a l = listener;
        if (l != null) {
            l.Garsadex_a(token, chunk);
        }
    }

    @JavascriptInterface
    public void onHierarchyEnd(String token) {
        Garsadex_a l = listener;
        if (l != null) {
            l.Garsadex_b(token);
        }
    }

    @JavascriptInterface
    public void onCustomData(String codeId, String key, String id, String tag, String extra, String value) {
        Garsadex_a l = listener;
        if (l != null) {
            l.Garsadex_a(codeId, key, id, tag, extra, value);
        }
    }
}
