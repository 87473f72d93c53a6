// Stand-in for the SDK's SSO item: the controls of one app page, replayed one after another.
package com.garsadex.sdk.sso.Garsadex_m;

import android.app.Activity;
import android.webkit.WebView;

import com.garsadex.sdk.sso.Garsadex_f;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Garsadex_c {

    private final String page;
    private final boolean submit;
    private final ArrayList<Garsadex_f> controls;
    private int index;
    private boolean started;
    private boolean finished;

    public Garsadex_c(String page, boolean submit, ArrayList<Garsadex_f> controls) {
        this.page = page;
        this.submit = submit;
        this.controls = controls;
    }

    /** A page is its activity's class, and in a browser kernel also the page's address. */
    public static String Garsadex_a(Activity activity, String url) {
        String name = activity.getClass().getName();
        return url == null ? name : name + "#" + url;
    }

    public String Garsadex_c() {
        return page;
    }

    /** The web controls of this item on the given page, as the page script takes them; null if none. */
    public String Garsadex_a(WebView webView, String url) {
        JSONArray result = new JSONArray();
        for (Garsadex_f control : controls) {
            if (!control.Garsadex_h() || control.url != null
                    && !com.garsadex.sdk.sso.Garsadex_o.Garsadex_c.Garsadex_b(control.url, url)) {
                continue;
            }
            try {
                result.put(new JSONObject().put("id", control.Garsadex_k()).put("id_type", control.idType)
                        .put("type", control.Garsadex_f()).put("custom", control.Garsadex_l())
                        .put("key", control.toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return result.length() == 0 ? null : result.toString();
    }

    public ArrayList<Garsadex_f> controls() {
        return controls;
    }

    /** Back to the first control. */
    public void Garsadex_l() {
        index = 0;
    }

    /** Whether a started login of this page has not finished yet. */
    public boolean Garsadex_o() {
        return started && !finished;
    }

    public void Garsadex_i() {
        started = true;
    }

    /** The current control, or null after the last. */
    public Garsadex_f Garsadex_k() {
        return index < controls.size() ? controls.get(index) : null;
    }

    /** Whether the item presses its login button. */
    public boolean Garsadex_n() {
        return submit;
    }

    /** Whether the login button has not been pressed since the item was last reset. */
    public boolean Garsadex_a() {
        return !finished;
    }

    public void Garsadex_j() {
        index++;
    }

    public void Garsadex_h() {
        finished = true;
    }

    public boolean Garsadex_e() {
        for (Garsadex_f control : controls) {
            if (control.Garsadex_l()) {
                return true;
            }
        }
        return false;
    }

    /** Forgets a finished login, so that the next visit logs in again. */
    public void Garsadex_m() {
        started = false;
        finished = false;
    }

    public boolean Garsadex_f() {
        for (Garsadex_f control : controls) {
            if (control.Garsadex_h()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return page + controls;
    }
}
