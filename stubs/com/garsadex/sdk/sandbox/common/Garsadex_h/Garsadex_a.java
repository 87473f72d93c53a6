// Stand-in for the SDK's storage check: whether the app runs under scoped storage.
package com.garsadex.sdk.sandbox.common.Garsadex_h;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

public final class Garsadex_a {

    private Garsadex_a() {
    }

    public static boolean Garsadex_a(Context context) {
        return context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy();
    }
}
