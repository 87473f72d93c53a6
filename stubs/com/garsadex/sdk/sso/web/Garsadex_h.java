// Stand-in for the SDK's WebView SSO state: whether the page script is in, whether it reports typing, and its controls.
package com.garsadex.sdk.sso.web;

public class Garsadex_h {

    public static final Garsadex_h Garsadex_a = new Garsadex_h(false, false, null);

    public final boolean Garsadex_b;
    public final boolean Garsadex_c;
    public final String Garsadex_d;

    public Garsadex_h(boolean inject, boolean watch, String controls) {
        Garsadex_b = inject;
        Garsadex_c = watch;
        Garsadex_d = controls;
    }
}
