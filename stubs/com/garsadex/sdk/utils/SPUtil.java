// Stand-in for the SDK's preference store: values in the app's "garsadex_sdk" preferences.
package com.garsadex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.garsadex.sdk.Internal.GarsadexCore;

public final class SPUtil {

    private SPUtil() {
    }

    /** The stored value, or def when nothing is stored or the SDK has no context yet. */
    public static Object get(String key, Object def) {
        SharedPreferences prefs = prefs();
        Object value = prefs == null ? null : prefs.getAll().get(key);
        return value == null ? def : value;
    }

    public static void put(String key, Object value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(key, String.valueOf(value)).apply();
        }
    }

    private static SharedPreferences prefs() {
        Context context = GarsadexCore.getContext();
        return context == null ? null : context.getSharedPreferences("garsadex_sdk", Context.MODE_PRIVATE);
    }
}
