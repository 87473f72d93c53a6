// Stand-in for the SDK's SSO constants: the app's SSO run modes.
package com.garsadex.sdk.sso.constants;

public final class SsoConsts {

    private SsoConsts() {
    }

    public enum AppSsoMode {
        MODE_PLAYBACK,
        MODE_RECORDING
    }
}
