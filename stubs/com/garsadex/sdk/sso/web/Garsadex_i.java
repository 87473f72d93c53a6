// Stand-in for the SDK's WebView performer: applies a recorded control to the element of the page shown.
package com.garsadex.sdk.sso.web;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.garsadex.sdk.sso.Garsadex_f;

public class Garsadex_i implements com.garsadex.sdk.sso.Garsadex_c {

    private final WebViewSSOMonitor monitor;

    public Garsadex_i(WebViewSSOMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public boolean Garsadex_a(Activity activity, Garsadex_f control, View view) {
        if (!(view instanceof WebView)) {
            return false;
        }
        Garsadex_e page = monitor.getPageInfo((WebView) view);
        if (page == null) {
            return false;
        }
        String id = String.valueOf(control.Garsadex_k());
        Garsadex_d element = page.Garsadex_a(control.idType == 2 ? id : null, control.idType == 1 ? id : null,
                control.idType == 0 ? id : null);
        return monitor.applyControl(control, (WebView) view, element);
    }
}
