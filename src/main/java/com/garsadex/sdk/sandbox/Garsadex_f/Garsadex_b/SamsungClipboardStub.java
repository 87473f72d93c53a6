package com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_b;

import android.os.IBinder;
import android.os.IInterface;

import com.garsadex.sdk.sandbox.base.mirror.ServiceManager;
import com.garsadex.sdk.sandbox.base.mirror.clip.ClipboardManager;

public class SamsungClipboardStub extends com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_a {

    private SamsungClipboardStub() {
        super(createService());
    }

    /**
     * Garsadex_e() picks which manager supplies the wrapped service. Garsadex_a() and Garsadex_b()
     * branch on the same check, so all three must agree.
     */
    private static IInterface createService() {
        if (com.garsadex.sdk.sandbox.common.utils.Garsadex_b.Garsadex_e()) {
            return ClipboardManager.SamsungSemClipboardManager.getService.call();
        }
        return ClipboardManager.SamsungClipboardManager.getServiceEx.call();
    }

    public static SamsungClipboardStub newInstance() {
        return new SamsungClipboardStub();
    }

    @Override
    public void Garsadex_a() {
        if (com.garsadex.sdk.sandbox.common.utils.Garsadex_b.Garsadex_e()) {
            Garsadex_c("semclipboard");
        } else {
            ClipboardManager.SamsungClipboardManager.sServiceEx
                    .set((IInterface) Garsadex_e());
        }

        // Fall back to the Sem clipboard manager when the Ex manager is not available
        try {
            // Any exception while setting the Ex field, not only its absence, leads to the Sem
            // field being set instead.
            ClipboardManager.SamsungClipboardExManager.sService
                    .set((IInterface) Garsadex_e());
        } catch (Exception e) {
            ClipboardManager.SamsungSemClipboardManager.sService
                    .set((IInterface) Garsadex_e());
        }


    }

    @Override
    public boolean Garsadex_b() {
        com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("SansungClipBoardStub",
                "SansungClipBoard hook");
        if (com.garsadex.sdk.sandbox.common.utils.Garsadex_b.Garsadex_e()) {
            // Passes only when both the "semclipboard" binder and the manager's cached service are
            // the installed objects. A null Garsadex_g() fails.
            IBinder rawBinder = ServiceManager.getService.call("semclipboard");
            boolean ret;
            if (Garsadex_g() == null) {
                ret = false;
            } else {
                ret = rawBinder == Garsadex_g();
            }
            return ClipboardManager.SamsungSemClipboardManager.getService.call() == Garsadex_e()
                    && ret;


        }
        // This branch checks only the Ex service, not the field set in the try block of
        // Garsadex_a().
        return ClipboardManager.SamsungClipboardManager.getServiceEx.call() == Garsadex_e();
    }
}
