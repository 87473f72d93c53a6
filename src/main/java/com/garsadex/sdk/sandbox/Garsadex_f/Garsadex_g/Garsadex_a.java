package com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_g;

import android.os.IBinder;
import android.os.IInterface;

import com.garsadex.sdk.sandbox.base.mirror.IStorageManager;
import com.garsadex.sdk.sandbox.base.mirror.ServiceManager;
import com.garsadex.sdk.sandbox.common.utils.Garsadex_b;

public class Garsadex_a extends com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_a {
    private Garsadex_a() {
        super(Garsadex_h());
    }

    /**
     * Wraps the "mount" binder with the IStorageManager mirror that Garsadex_b.Garsadex_h() selects:
     * V28 when it holds, otherwise V26.
     */
    public static IInterface Garsadex_h() {
        IBinder mountBinder = ServiceManager.getService.call("mount");
        if (Garsadex_b.Garsadex_h()) {
            return IStorageManager.V28.asInterface.call(mountBinder);
        } else {
            return IStorageManager.V26.asInterface.call(mountBinder);
        }
    }

    public static Garsadex_a Garsadex_i() {
        return new Garsadex_a();
    }

    @Override
    public void Garsadex_a() {
        Garsadex_c("mount");
    }

    @Override
    public boolean Garsadex_b() {
        // Compares by identity the binder now registered under "mount" with Garsadex_g(). A null
        // Garsadex_g() always gives false.
        IBinder newMountService = ServiceManager.getService.call("mount");
        if (Garsadex_g() == null) {
            return false;
        }
        return newMountService == Garsadex_g();
    }
}
