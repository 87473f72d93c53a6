// Stand-in for the SDK's native SSO runtime: the in-process SDK has no native part to start.
package com.garsadex.sdk.sso;

import com.garsadex.sdk.utils.SFLogN;

final class SsoRuntime {

    private SsoRuntime() {
    }

    static void start() {
        SFLogN.info("SsoRuntime", "sso runtime started in process");
    }
}
