// Stand-in for the SDK's trust-terminal handler: when the app turns the SDK's trust-terminal pages on, routes the gateway's trust-terminal requests to them.
package com.garsadex.sdk.auth.Garsadex_c;

import android.content.Context;

import com.garsadex.sdk.SecuritySdkWrapper;
import com.garsadex.sdk.auth.Garsadex_c.Garsadex_c.AuthRouteManager;
import com.garsadex.sdk.base.SFAuthDeviceMessage;
import com.garsadex.sdk.base.SFAuthResultListener;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.base.SFSDKOptions;

public class Garsadex_a {

    private static final Garsadex_a INSTANCE = new Garsadex_a();

    public static Garsadex_a Garsadex_b() {
        return INSTANCE;
    }

    public void Garsadex_a(Context context) {
        // AuthRouteManager opens the pages from the top activity.
    }

    public void Garsadex_a(SFAuthResultListener listener) {
        // The pages report through the SDK's auth flow, not through this listener.
    }

    /**
     * Whether this handler consumed the progress event: a trust-terminal request opens the SDK's
     * page for it when the app set OPTIONS_KEY_TRUST_TERMINAL_SDK to "1"; otherwise the app gets it.
     */
    public boolean Garsadex_a(SFAuthType type, SFBaseMessage message) {
        if (!(message instanceof SFAuthDeviceMessage)
                || !"1".equals(SecuritySdkWrapper.getInstance().getSDKOptions(SFSDKOptions.OPTIONS_KEY_TRUST_TERMINAL_SDK))) {
            return false;
        }
        AuthRouteManager.getInstance().navigate(type, message);
        return true;
    }

    /** Whether this handler consumed the failure. */
    public boolean Garsadex_a(SFBaseMessage message) {
        return false;
    }

    /** Auth success. */
    public void Garsadex_b(SFBaseMessage message) {
    }
}
