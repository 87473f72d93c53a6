// Stand-in for the SDK's SSO settings: app id and platform from the app, record address and code from the gateway.
package com.garsadex.sdk.sso;

import android.content.Context;
import android.content.res.Configuration;

import java.util.concurrent.ConcurrentHashMap;

final class SSOConfig {

    private static final ConcurrentHashMap<String, String> VALUES = new ConcurrentHashMap<>();

    private SSOConfig() {
    }

    static void init(Context context) {
        VALUES.put("app_id", context.getPackageName());
        Configuration config = context.getResources().getConfiguration();
        VALUES.put("platform", config.smallestScreenWidthDp >= 600 ? "pad" : "phone");
    }

    static String getString(String key) {
        return VALUES.get(key);
    }

    /** The gateway gives the record address and code once a record code is verified. */
    static void put(String key, String value) {
        if (value == null) {
            VALUES.remove(key);
        } else {
            VALUES.put(key, value);
        }
    }
}
