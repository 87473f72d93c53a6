package com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_f;

import android.os.IInterface;

import com.garsadex.sdk.sandbox.base.mirror.HwPackageManager;
import com.garsadex.sdk.sandbox.base.mirror.Singleton;

public class Garsadex_a extends com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_a {

    private Garsadex_a() {
        super(Garsadex_h());
    }

    public static IInterface Garsadex_h() {
        return HwPackageManager.getService.call();
    }

    public static Garsadex_a Garsadex_i() {
        return new Garsadex_a();
    }

    @Override
    public void Garsadex_a() {
        // Replaces the instance cached inside the singleton, which Garsadex_b then expects
        // getService to return.
        Object packageManager = HwPackageManager.PACKAGE_MANAGER_SINGLETON.get();
        Singleton.mInstance.set(packageManager, Garsadex_e());
    }

    @Override
    public boolean Garsadex_b() {
        // The null test comes first, so an unavailable service never counts as injected.
        return HwPackageManager.getService.call() != null &&
               HwPackageManager.getService.call() == Garsadex_e();
    }

}
