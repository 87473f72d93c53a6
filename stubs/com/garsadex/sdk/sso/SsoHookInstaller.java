// Stand-in for the SDK's SSO hook installer: registers the app-wide lifecycle monitor the SSO monitor listens to.
package com.garsadex.sdk.sso;

import android.app.Application;

import com.garsadex.sdk.sso.Garsadex_i.Foreground;

final class SsoHookInstaller {

    private SsoHookInstaller() {
    }

    static void install(Application application) {
        Foreground.init(application);
    }
}
