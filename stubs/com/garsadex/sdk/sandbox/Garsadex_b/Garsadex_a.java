// Stand-in for the SDK's sandbox core link: keeps the core's sandbox callback object handed over at sandbox init.
package com.garsadex.sdk.sandbox.Garsadex_b;

public final class Garsadex_a {

    private static final Garsadex_a INSTANCE = new Garsadex_a();

    private volatile com.garsadex.sdk.Internal.Garsadex_a mCoreCallback;

    private Garsadex_a() {
    }

    public static Garsadex_a Garsadex_f() {
        return INSTANCE;
    }

    public void Garsadex_a(com.garsadex.sdk.Internal.Garsadex_a coreCallback) {
        mCoreCallback = coreCallback;
    }
}
