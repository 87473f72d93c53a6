package com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_h;

import com.garsadex.sdk.sandbox.SandboxManager;
import com.garsadex.sdk.sandbox.base.mirror.ViewRootImpl;
import com.garsadex.sdk.sandbox.base.mirror.WindowManagerGlobal;
import com.garsadex.sdk.sandbox.common.utils.Garsadex_b;

public class Garsadex_a extends com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_a {

    private Garsadex_a(Object originObject) {
        super(originObject);
    }

    /**
     * There are three branches, ordered as in the log text: ViewRootImpl below 4.1,
     * WindowManagerGlobal.V17 at 4.2, and V23 above. The first two are given the main looper of
     * the SandboxManager context, while V23 takes no argument.
     */
    private static Object getWindowSession() {
        Object windowSession;
        if (Garsadex_b.Garsadex_f()) {
            windowSession = ViewRootImpl.getWindowSession.call(SandboxManager.getContext().getMainLooper());
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("WindowSessionStub", "getWindowSession below version 4.1 success");
        } else if (Garsadex_b.Garsadex_g()) {
            windowSession = WindowManagerGlobal.V17.getWindowSession.call(SandboxManager.getContext().getMainLooper());
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("WindowSessionStub", "getWindowSession version 4.2 success");
        } else {
            windowSession = WindowManagerGlobal.V23.getWindowSession.call();
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("WindowSessionStub", "getWindowSession above version 4.2 success");
        }
        return windowSession;
    }

    public static Garsadex_a Garsadex_i() {
        Object origin = getWindowSession();
        return new Garsadex_a(origin);
    }

    @Override
    public void Garsadex_a() {
        // The branch order must match getWindowSession, because Garsadex_b re-reads the session
        // through it. Setting one static and reading another would never report success.
        if (Garsadex_b.Garsadex_f()) {
            ViewRootImpl.sWindowSession.set(Garsadex_e());
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("WindowSessionStub", "replace WindowSession below version 4.1 success");
        } else if (Garsadex_b.Garsadex_g()) {
            WindowManagerGlobal.V17.sWindowSession.set(Garsadex_e());
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("WindowSessionStub", "replace WindowSession version 4.2 success");
        } else {
            WindowManagerGlobal.V23.sWindowSession.set(Garsadex_e());
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("WindowSessionStub", "replace WindowSession above version 4.2 success");
        }
    }

    @Override
    public boolean Garsadex_b() {
        // This is an identity check, so an equal but distinct session object reads as not
        // injected.
        return getWindowSession() == Garsadex_e();
    }

}
