// Stand-in for the SDK's view hierarchy: finds a recorded control's view and writes a page's controls as JSON.
package com.garsadex.sdk.sso;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.garsadex.sdk.sso.web.Garsadex_e;
import com.garsadex.sdk.sso.web.WebViewSSOMonitor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Garsadex_h {

    /** Garsadex_a: a browser kernel serves web pages; Garsadex_b: WebViews do. */
    public static class Garsadex_a {
        public boolean Garsadex_a;
        public boolean Garsadex_b;
    }

    private Garsadex_a config = new Garsadex_a();
    private float scale = 1f;
    private boolean react;
    private Rect root = new Rect();

    public void Garsadex_a(Garsadex_a config) {
        this.config = config;
    }

    /** The control's view: a native view by its id name (or child path), or the WebView showing its page. */
    public View Garsadex_a(View content, Garsadex_f control) {
        if (control.Garsadex_h()) {
            if (!config.Garsadex_b) {
                return null;
            }
            for (WebView webView : Garsadex_a(content, new ArrayList<View>())) {
                Garsadex_e page = WebViewSSOMonitor.getInstance().getPageInfo(webView);
                if (page != null && (control.url == null
                        || com.garsadex.sdk.sso.Garsadex_o.Garsadex_c.Garsadex_b(control.url, page.Garsadex_a))) {
                    return webView;
                }
            }
            return null;
        }
        String id = String.valueOf(control.Garsadex_k());
        return id.contains("/") ? byPath(content, id) : byName(content, id);
    }

    public void Garsadex_a(float scale) {
        this.scale = scale;
    }

    /** React pages make their view ids at run time, so their controls are named by child path. */
    public void Garsadex_a(boolean react) {
        this.react = react;
    }

    public static Rect Garsadex_b(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public void Garsadex_c(Rect root) {
        this.root = root;
    }

    /** The shown controls of the page, its dialogs and its web pages, with their places in the capture. */
    public JSONArray Garsadex_a(View content, ArrayList<View> dialogs, ArrayList<Garsadex_e> webInfo) {
        JSONArray result = new JSONArray();
        try {
            collect(content, "", result);
            for (int i = 0; i < dialogs.size(); i++) {
                collect(dialogs.get(i), "dialog" + i, result);
            }
            for (Garsadex_e page : webInfo) {
                JSONArray elements = page.toJson();
                for (int i = 0; i < elements.length(); i++) {
                    result.put(elements.get(i));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /** The WebViews shown in the page and its dialogs. */
    public ArrayList<WebView> Garsadex_a(View content, ArrayList<View> dialogs) {
        ArrayList<WebView> result = new ArrayList<>();
        ArrayList<View> roots = new ArrayList<>(dialogs);
        roots.add(0, content);
        for (int i = 0; i < roots.size(); i++) {
            View view = roots.get(i);
            if (view instanceof WebView) {
                result.add((WebView) view);
            } else if (view instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++) {
                    roots.add(((ViewGroup) view).getChildAt(j));
                }
            }
        }
        return result;
    }

    private void collect(View view, String path, JSONArray out) throws JSONException {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String type = view instanceof EditText ? "edittext" : view instanceof CheckBox ? "checkbox"
                : view instanceof RadioButton ? "radiobutton" : view instanceof AdapterView ? "listview"
                : view instanceof Button || view.isClickable() && !(view instanceof ViewGroup) ? "button" : null;
        if (type != null) {
            String name = react ? null : idName(view);
            Rect rect = Garsadex_b(view);
            rect.offset(-root.left, -root.top);
            out.put(new JSONObject().put("type", type).put("id", name == null ? path : name)
                    .put("rect", new JSONArray().put((int) (rect.left * scale)).put((int) (rect.top * scale))
                            .put((int) (rect.width() * scale)).put((int) (rect.height() * scale))));
        }
        if (view instanceof ViewGroup && !(view instanceof WebView) && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), path + "/" + i, out);
            }
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static View byName(View view, String name) {
        if (name.equals(idName(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byName(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View byPath(View view, String path) {
        for (String step : path.substring(path.indexOf('/') + 1).split("/")) {
            int index = Integer.parseInt(step);
            if (!(view instanceof ViewGroup) || index >= ((ViewGroup) view).getChildCount()) {
                return null;
            }
            view = ((ViewGroup) view).getChildAt(index);
        }
        return view;
    }
}
