// Stand-in for the SDK's graphic rand-code handler: leaves every challenge to the app's own screen.
package com.garsadex.sdk.Garsadex_e;

import android.content.Context;

import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFBaseMessage;

public class Garsadex_a {

    private static final Garsadex_a INSTANCE = new Garsadex_a();

    public static Garsadex_a Garsadex_b() {
        return INSTANCE;
    }

    public void Garsadex_a(Context context) {
        // Shows nothing of its own, so needs no context.
    }

    public void Garsadex_a(SFAuthResultListener listener) {
        // Consumes no event, so reports none.
    }

    /** Whether this handler consumed the progress event: never, the app shows the rand code. */
    public boolean Garsadex_a(SFAuthType type, SFBaseMessage message) {
        return false;
    }

    /** Whether this handler consumed the failure: never. */
    public boolean Garsadex_a(SFBaseMessage message) {
        return false;
    }

    /** Online success: the challenge is over. */
    public void Garsadex_c() {
    }
}
