// Stand-in for the SDK's SSO custom-value store: values a user typed into custom fields, kept in preferences.
package com.garsadex.sdk.sso;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class Garsadex_b {

    private static final Garsadex_b INSTANCE = new Garsadex_b();

    private final Map<String, String> values = new HashMap<>();
    /** Web values arrive as the user types; they are committed when the page is left. */
    private final Map<String, String> uncommitted = new HashMap<>();

    public static Garsadex_b Garsadex_c() {
        return INSTANCE;
    }

    public synchronized String Garsadex_a(String key) {
        return uncommitted.containsKey(key) ? uncommitted.get(key) : values.get(key);
    }

    public synchronized void Garsadex_b(String key, String value) {
        uncommitted.put(key, value);
    }

    public synchronized void Garsadex_a(String key, String value) {
        values.put(key, value);
    }

    public synchronized boolean Garsadex_d() {
        return !uncommitted.isEmpty();
    }

    public synchronized void Garsadex_a() {
        values.putAll(uncommitted);
        uncommitted.clear();
    }

    public synchronized void Garsadex_e() {
        Context context = SSOInfoManager.getInstance().getAppContext();
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs(context).edit().clear();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    public synchronized void Garsadex_a(Context context) {
        values.clear();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("garsadex_sso_custom_values", Context.MODE_PRIVATE);
    }
}
