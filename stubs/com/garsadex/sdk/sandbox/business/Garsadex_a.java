// Stand-in for the SDK's business starter: starts each sandbox business and hands each a config update.
package com.garsadex.sdk.sandbox.business;

import android.os.Looper;

import com.garsadex.sdk.sandbox.SandboxManager;
import com.garsadex.sdk.sandbox.business.Garsadex_b.ClipboardBusiness;
import com.garsadex.sdk.sandbox.business.Garsadex_e.ScreenCaptureBusiness;
import com.garsadex.sdk.sandbox.business.Garsadex_h.WaterMarkBusiness;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Garsadex_a {

    private static final List<com.garsadex.sdk.sandbox.common.Garsadex_a> BUSINESSES = new CopyOnWriteArrayList<>();

    private Garsadex_a() {
    }

    /** Starts every business once (on the main thread): hooks first, then the current config. */
    public static synchronized void Garsadex_b() {
        if (!BUSINESSES.isEmpty()) {
            return;
        }
        start(ScreenCaptureBusiness::getInstance);
        start(WaterMarkBusiness::getInstance);
        start(com.garsadex.sdk.sandbox.business.Garsadex_c.Garsadex_b::Garsadex_c);
        start(com.garsadex.sdk.sandbox.business.Garsadex_f.Garsadex_f::Garsadex_c);
        start(ClipboardBusiness::getInstance);
    }

    private interface Factory {
        com.garsadex.sdk.sandbox.common.Garsadex_a create();
    }

    /** A business that fails to start is logged; the others still start. */
    private static void start(Factory factory) {
        try {
            com.garsadex.sdk.sandbox.common.Garsadex_a business = factory.create();
            business.Garsadex_a();
            business.Garsadex_b();
            BUSINESSES.add(business);
        } catch (RuntimeException e) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_a("SandboxBusiness", "business start failed", e);
        }
    }

    /** Hands the updated configs to every started business, on the main thread. */
    static void Garsadex_a() {
        Runnable update = () -> {
            for (com.garsadex.sdk.sandbox.common.Garsadex_a business : BUSINESSES) {
                try {
                    business.Garsadex_b();
                } catch (RuntimeException e) {
                    com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_a("SandboxBusiness", "config update failed", e);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper() || SandboxManager.getMainHandler() == null) {
            update.run();
        } else {
            SandboxManager.getMainHandler().post(update);
        }
    }
}
