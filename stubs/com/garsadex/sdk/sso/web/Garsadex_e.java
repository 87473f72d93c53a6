// Stand-in for the SDK's web page info: the controls a page script reported for one page, and its snapshot.
package com.garsadex.sdk.sso.web;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Garsadex_e {

    /** The page's address. */
    public final String Garsadex_a;
    private final ArrayList<Garsadex_d> elements = new ArrayList<>();
    private float scale = 1f;
    private WeakReference<WebView> webView = new WeakReference<>(null);

    private Garsadex_e(String url) {
        Garsadex_a = url;
    }

    /** Reads the page script's report {"url": ..., "elements": [...]}; null if it is not one. */
    public static Garsadex_e Garsadex_a(String report) {
        try {
            JSONObject json = new JSONObject(report);
            Garsadex_e page = new Garsadex_e(json.getString("url"));
            JSONArray list = json.getJSONArray("elements");
            for (int i = 0; i < list.length(); i++) {
                page.elements.add(new Garsadex_d(list.getJSONObject(i)));
            }
            return page;
        } catch (JSONException e) {
            return null;
        }
    }

    public void Garsadex_a(float scale) {
        if (scale > 0) {
            this.scale = scale;
        }
    }

    public void Garsadex_a(WeakReference<WebView> webView) {
        this.webView = webView;
    }

    /** The element with the given code, else with the given name, else with the given id. */
    public Garsadex_d Garsadex_a(String codeId, String key, String id) {
        for (int pass = 0; pass < 3; pass++) {
            String wanted = pass == 0 ? codeId : pass == 1 ? key : id;
            if (TextUtils.isEmpty(wanted)) {
                continue;
            }
            for (Garsadex_d element : elements) {
                if (wanted.equals(pass == 0 ? element.code : pass == 1 ? element.key : element.id)) {
                    return element;
                }
            }
        }
        return null;
    }

    /** A picture of the WebView and its place on the screen; null once the view is gone or empty. */
    public com.garsadex.sdk.sso.Garsadex_j.Garsadex_h Garsadex_b() {
        WebView view = webView.get();
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        Bitmap image = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(image));
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new com.garsadex.sdk.sso.Garsadex_j.Garsadex_h(image, location);
    }

    /** The page's controls for a recording, placed on the screen at the page's zoom. */
    public JSONArray toJson() throws JSONException {
        JSONArray result = new JSONArray();
        WebView view = webView.get();
        int[] location = new int[2];
        if (view != null) {
            view.getLocationOnScreen(location);
        }
        for (Garsadex_d element : elements) {
            JSONArray rect = new JSONArray();
            for (int i = 0; element.rect != null && i < element.rect.length(); i++) {
                rect.put((int) (element.rect.getDouble(i) * scale + (i < 2 ? location[i] : 0)));
            }
            result.put(new JSONObject().put("type", element.Garsadex_b()).put("id", element.id)
                    .put("name", element.key).put("code", element.code).put("rect", rect)
                    .put("web", true).put("url", Garsadex_a));
        }
        return result;
    }
}
