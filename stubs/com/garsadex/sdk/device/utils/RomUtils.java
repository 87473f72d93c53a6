// Stand-in for the SDK's ROM/version helper: answers from the running system's API level.
package com.garsadex.sdk.device.utils;

import android.os.Build;

public final class RomUtils {

    private RomUtils() {
    }

    public static boolean checkVersionAboveAndroid10() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    }
}
