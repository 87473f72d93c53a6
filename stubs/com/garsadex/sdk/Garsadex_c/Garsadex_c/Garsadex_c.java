// Stand-in for the SDK UI's string table used by its error text.
package com.garsadex.sdk.Garsadex_c.Garsadex_c;

public final class Garsadex_c {
    /** Wraps the gateway's error text. */
    public static final String M3 = "认证失败：%s";

    private Garsadex_c() {
    }
}
