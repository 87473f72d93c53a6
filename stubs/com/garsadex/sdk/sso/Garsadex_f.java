// Stand-in for the SDK's SSO control: one recorded field or button of a page and the value to apply.
package com.garsadex.sdk.sso;

import org.json.JSONObject;

public class Garsadex_f {

    /** Web element ids: 0 the element's id, 1 its name, 2 the code the page script gave it. */
    public final int idType;
    /** The web page the control is on; null for a native view. */
    public final String url;
    private final String page;
    private final String type;
    private final String id;
    private final boolean web;
    private final boolean custom;
    private final long delay;
    private final String action;
    private final boolean checked;
    private String value;

    Garsadex_f(String page, JSONObject json) {
        this.page = page;
        type = json.optString("type");
        id = json.optString("id");
        idType = json.optInt("id_type");
        web = json.optBoolean("web");
        url = json.has("url") ? json.optString("url") : null;
        custom = json.optBoolean("custom");
        delay = json.optLong("delay");
        action = json.optString("action", null);
        checked = json.optBoolean("checked");
        value = json.has("value") ? json.optString("value") : null;
    }

    public void Garsadex_f(String value) {
        this.value = value;
    }

    public String Garsadex_f() {
        return type;
    }

    public Object Garsadex_k() {
        return id;
    }

    public boolean Garsadex_h() {
        return web;
    }

    public long Garsadex_b() {
        return delay;
    }

    public boolean Garsadex_l() {
        return custom;
    }

    public String Garsadex_g() {
        return action;
    }

    public String Garsadex_e() {
        return value;
    }

    public boolean Garsadex_a() {
        return checked;
    }

    /** A list control selects the entry whose text is the control's value. */
    public String Garsadex_d() {
        return value;
    }

    /** The key under which a custom value is stored: the page and the control. */
    @Override
    public String toString() {
        return page + "/" + (url == null ? "" : url + "#") + type + ":" + id;
    }
}
