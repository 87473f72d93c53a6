// Stand-in for the SDK's root check: looks for an su binary where rooted Android devices keep it, and for a test-keys build.
package com.garsadex.sdk.Garsadex_d.Garsadex_c;

import android.os.Build;

import java.io.File;

public class Garsadex_a {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/su/bin/su", "/system/sd/xbin/su", "/data/local/bin/su", "/data/local/xbin/su"};

    /** Whether the device looks rooted. */
    public static boolean Garsadex_b() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
