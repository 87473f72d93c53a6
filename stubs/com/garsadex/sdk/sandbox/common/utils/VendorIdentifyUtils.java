// Stand-in for the SDK's device vendor check.
package com.garsadex.sdk.sandbox.common.utils;

import android.os.Build;

public final class VendorIdentifyUtils {

    private VendorIdentifyUtils() {
    }

    public static boolean isHonor() {
        return "HONOR".equalsIgnoreCase(Build.MANUFACTURER) || "HONOR".equalsIgnoreCase(Build.BRAND);
    }
}
