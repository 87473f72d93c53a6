package com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_e;

import com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b;
import com.garsadex.sdk.sandbox.base.mirror.ActivityThread;

public class Garsadex_a extends com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_a {

    private Garsadex_a(Object originObject) {
        super(originObject);
    }

    /**
     * Reads the extension object held by the current ActivityThread. Returns null when there is no
     * ActivityThread, when the mirror field is unresolved, or when reading it throws; the
     * exception is only logged.
     */
    private static Object getOriginOplusExt() {
        try {
            Object activityThread = ActivityThread.currentActivityThread.call();
            // The mirror field may be unresolved, so it is checked before get is called on it.
            if (activityThread != null && ActivityThread.mOplusActivityThreadExt != null) {
                return ActivityThread.mOplusActivityThreadExt.get(activityThread);
            }
        } catch (Exception e) {
            Garsadex_b.Garsadex_d("OplusActivityThreadExtStub", "getOriginOplusExt failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns null instead of an instance when no original object exists, so callers must treat
     * null as "do not hook".
     */
    public static Garsadex_a Garsadex_i() {
        Object origin = getOriginOplusExt();
        if (origin == null) {
            Garsadex_b.Garsadex_c("OplusActivityThreadExtStub", "mOplusActivityThreadExt not found, skip hook");
            return null;
        }
        return new Garsadex_a(origin);
    }

    @Override
    public void Garsadex_a() {
        Object proxy = Garsadex_e();
        if (proxy == null) {
            Garsadex_b.Garsadex_d("OplusActivityThreadExtStub", "inject skipped, proxyInterface is null");
            return;
        }

        Object activityThread = ActivityThread.currentActivityThread.call();
        if (activityThread != null) {
            ActivityThread.mOplusActivityThreadExt.set(activityThread, proxy);
            Garsadex_b.Garsadex_c("OplusActivityThreadExtStub", "OplusActivityThreadExt inject success");
        }
    }

    /**
     * Counts as injected only when the field holds the very object Garsadex_e() returns. Any
     * failure reads as false.
     */
    @Override
    public boolean Garsadex_b() {
        try {
            Object activityThread = ActivityThread.currentActivityThread.call();
            if (activityThread != null) {
                Object currentExt = ActivityThread.mOplusActivityThreadExt.get(activityThread);
                return currentExt == Garsadex_e();
            }
        } catch (Exception e) {
            Garsadex_b.Garsadex_a("OplusActivityThreadExtStub", "isInjectSuccess check failed", e);
        }
        return false;
    }
}
