// Stand-in for the SDK's SSO parser: a JSON array of pages, each with the controls to fill.
package com.garsadex.sdk.sso;

import com.garsadex.sdk.sso.Garsadex_m.Garsadex_c;
import com.garsadex.sdk.utils.SFLogN;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SsoParser {

    private SsoParser() {
    }

    /**
     * Items look like {"page": activity class, "submit": true, "controls": [{"type": "edittext",
     * "id": view id name, "value": ...}, {"type": "button", "id": ...}]}; bad data gives no items.
     */
    static ArrayList<Garsadex_c> parse(String json) {
        ArrayList<Garsadex_c> items = new ArrayList<>();
        try {
            JSONArray pages = new JSONArray(json);
            for (int i = 0; i < pages.length(); i++) {
                JSONObject page = pages.getJSONObject(i);
                String pageId = page.getString("page");
                JSONArray list = page.getJSONArray("controls");
                ArrayList<Garsadex_f> controls = new ArrayList<>();
                for (int j = 0; j < list.length(); j++) {
                    controls.add(new Garsadex_f(pageId, list.getJSONObject(j)));
                }
                items.add(new Garsadex_c(pageId, page.optBoolean("submit", true), controls));
            }
        } catch (JSONException e) {
            SFLogN.error("SsoParser", "parse sso info fail", e);
            items.clear();
        }
        return items;
    }
}
