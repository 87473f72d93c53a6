// Stand-in for the SDK's browser-kernel probe: this build ships no browser kernel.
package com.garsadex.sdk.sso.Garsadex_o;

public final class Garsadex_e {

    private Garsadex_e() {
    }

    public static boolean Garsadex_a() {
        return false;
    }
}
