// Stand-in for the SDK's browser-kernel SSO manager: this build has no browser kernel, so it serves no pages.
package com.garsadex.sdk.sso.Garsadex_j;

import android.app.Activity;
import android.os.Handler;

import com.garsadex.sdk.sso.Garsadex_h;
import com.garsadex.sdk.sso.Garsadex_m.Garsadex_c;

import java.util.ArrayList;

public final class Garsadex_b {

    private static final Garsadex_b INSTANCE = new Garsadex_b();

    private Garsadex_b() {
    }

    public static Garsadex_b Garsadex_a() {
        return INSTANCE;
    }

    public void Garsadex_e(Activity activity) {
    }

    public void Garsadex_a(Handler handler, Garsadex_d listener) {
    }

    /** The address of the kernel page shown in the activity: none without a kernel. */
    public String Garsadex_c(Activity activity) {
        return null;
    }

    public com.garsadex.sdk.sso.Garsadex_c Garsadex_b() {
        return null;
    }

    /** Whether kernel pages will be reported later through the callback: never without a kernel. */
    public boolean Garsadex_a(Activity activity, Garsadex_h hierarchy, Handler handler,
            com.garsadex.sdk.sso.Garsadex_j.Garsadex_c callback) {
        return false;
    }

    public void Garsadex_a(int runMode, ArrayList<Garsadex_c> items) {
    }
}
