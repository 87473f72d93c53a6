// Stand-in for the SDK's IPackageManager hook stub: the proxy goes into ActivityThread and the app's package manager.
package com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_f;

import android.content.pm.PackageManager;

import com.garsadex.sdk.sandbox.SandboxManager;
import com.garsadex.sdk.sandbox.base.mirror.ActivityThread;
import com.garsadex.sdk.sandbox.common.utils.ReflectHelper;

public class Garsadex_b extends com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_a {

    private Garsadex_b(Object origin) {
        super(origin);
    }

    public static Garsadex_b Garsadex_i() {
        Object origin = ActivityThread.sPackageManager.get();
        if (origin == null) {
            origin = ReflectHelper.invokeStaticMethod("android.app.ActivityThread", "getPackageManager", new Class[0]);
        }
        return new Garsadex_b(origin);
    }

    @Override
    public void Garsadex_a() {
        ActivityThread.sPackageManager.set((android.os.IInterface) Garsadex_e());
        PackageManager pm = SandboxManager.getContext().getPackageManager();
        try {
            ReflectHelper.findField(pm, "mPM").set(pm, Garsadex_e());
        } catch (Exception e) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_b("PackageManagerStub", "replace mPM failed", e);
        }
    }

    @Override
    public boolean Garsadex_b() {
        return Garsadex_e() != null && ActivityThread.sPackageManager.get() == Garsadex_e();
    }
}
