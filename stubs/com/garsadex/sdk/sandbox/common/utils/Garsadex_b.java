// Stand-in for the SDK's Android version checks.
package com.garsadex.sdk.sandbox.common.utils;

import android.os.Build;

public final class Garsadex_b {

    private Garsadex_b() {
    }

    /** Above Android 6.0 (getContentProvider takes the calling package first). */
    public static boolean Garsadex_a() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
    }

    /** Android 4.3 and later (startActivity takes the calling package before the Intent). */
    public static boolean Garsadex_d() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /** Android P and later. */
    public static boolean Garsadex_e() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /** Below Android 4.1. */
    public static boolean Garsadex_f() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    }

    /** Android 4.2 up to 5.1, when WindowManagerGlobal took a Looper. */
    public static boolean Garsadex_g() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /** Android 8.0 and later. */
    public static boolean Garsadex_h() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
