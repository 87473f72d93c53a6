// Stand-in for the SDK's sandbox business base: Garsadex_a() installs the hooks, Garsadex_b() applies a config update.
package com.garsadex.sdk.sandbox.common;

public abstract class Garsadex_a {

    public abstract void Garsadex_a();

    public void Garsadex_b() {
    }

    /** Injects the stub unless it is in place already; returns whether it is in place. */
    protected boolean Garsadex_a(com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_a stub) {
        if (stub == null || stub.Garsadex_e() == null) {
            return false;
        }
        if (!stub.Garsadex_b()) {
            stub.Garsadex_a();
        }
        return stub.Garsadex_b();
    }
}
