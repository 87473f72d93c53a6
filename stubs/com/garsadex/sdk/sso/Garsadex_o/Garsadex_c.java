// Stand-in for the SDK's SSO helpers: page addresses, the activity of a WebView, script values, UI-thread runs.
package com.garsadex.sdk.sso.Garsadex_o;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.webkit.WebView;

import com.garsadex.sdk.sso.Garsadex_f;
import com.garsadex.sdk.sso.web.Garsadex_d;

import java.util.ArrayList;

import org.json.JSONObject;

public final class Garsadex_c {

    private Garsadex_c() {
    }

    /** The custom web control on the given page that names the element. */
    public static Garsadex_f Garsadex_a(ArrayList<com.garsadex.sdk.sso.Garsadex_m.Garsadex_c> items, Garsadex_d element, String url) {
        for (com.garsadex.sdk.sso.Garsadex_m.Garsadex_c item : items) {
            for (Garsadex_f control : item.controls()) {
                String name = control.idType == 0 ? element.id : control.idType == 1 ? element.key : element.code;
                if (control.Garsadex_h() && control.Garsadex_l() && control.Garsadex_k().equals(name)
                        && (control.url == null || Garsadex_b(control.url, url))) {
                    return control;
                }
            }
        }
        return null;
    }

    /** Whether two addresses are the same page, whatever their query and fragment. */
    public static boolean Garsadex_b(String url, String other) {
        return url != null && other != null && Garsadex_c(url).equals(Garsadex_c(other));
    }

    public static Activity Garsadex_a(WebView webView) {
        Context context = webView.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** A page address without its query and fragment. */
    public static String Garsadex_c(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        for (char c : new char[] {'?', '#'}) {
            int at = url.indexOf(c);
            if (at >= 0 && at < end) {
                end = at;
            }
        }
        return url.substring(0, end);
    }

    /** Runs the task on the WebView's UI thread; false once the view is gone. */
    public static boolean Garsadex_a(WebView webView, Runnable task) {
        if (webView == null) {
            return false;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return true;
        }
        return webView.post(task);
    }

    /** A value as a script string literal. */
    public static String Garsadex_b(String value) {
        return JSONObject.quote(value == null ? "" : value);
    }
}
