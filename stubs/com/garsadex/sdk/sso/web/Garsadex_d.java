// Stand-in for the SDK's web element: one control of a page as the page script reported it.
package com.garsadex.sdk.sso.web;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Garsadex_d {

    /** The code the page script gave the element, its name and its id. */
    public final String code;
    public final String key;
    public final String id;
    final JSONArray rect;
    private final String type;
    /** What the element is, for logs. */
    public final String Garsadex_h;
    /** What a button does when pressed: click, or submit its form. */
    public String Garsadex_o;

    Garsadex_d(JSONObject json) {
        code = json.optString("code");
        key = json.optString("key");
        id = json.optString("id");
        type = json.optString("type");
        rect = json.optJSONArray("rect");
        Garsadex_h = json.optString("tag") + "[" + type + "] id=" + id + " name=" + key + " code=" + code;
    }

    public String Garsadex_b() {
        return type;
    }

    /** The best way to find the element again: by id (0), by name (1) or by the script's code (2). */
    public boolean Garsadex_a(String[] ids, int[] idTypes) {
        String[] candidates = {id, key, code};
        for (int i = 0; i < candidates.length; i++) {
            if (!TextUtils.isEmpty(candidates[i])) {
                ids[0] = candidates[i];
                idTypes[0] = i;
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return Garsadex_h;
    }
}
