package com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_b;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;

import com.garsadex.sdk.Internal.GarsadexCore;
import com.garsadex.sdk.sandbox.base.mirror.ServiceManager;
import com.garsadex.sdk.sandbox.base.mirror.clip.ClipboardManager;
import com.garsadex.sdk.sandbox.base.mirror.clip.IClipboard;

/**
 * Installs a proxy over the clipboard service and later checks that the proxy is still in use.
 * Every method branches on the same Garsadex_h() check, so each branch must stay paired with its
 * counterpart.
 */
public class DefaultClipboardStub extends com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_a {

    private DefaultClipboardStub() {
        super(createService());
    }

    public static IInterface createService() {
        // Android 8.0 and above: the clipboard interface is built from the ServiceManager binder
        if (com.garsadex.sdk.sandbox.common.utils.Garsadex_b.Garsadex_h()) {
            IBinder rawBinder = ServiceManager.getService.call("clipboard");
            return IClipboard.Stub.asInterface.call(rawBinder);
        } else {
            return ClipboardManager.ClipboardManagerDefault.getService.call();
        }
    }

    public static DefaultClipboardStub newInstance() {
        return new DefaultClipboardStub();
    }

    @Override
    public void Garsadex_a() {

        if (com.garsadex.sdk.sandbox.common.utils.Garsadex_b.Garsadex_h()) {
            Context context = GarsadexCore.getContext();
            if (context == null) {
                com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_b(
                        "DefaultClipBoardStub",
                        "default clip hook for ClipboardManager get before failed", "context is null");
            } else {
                android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // The ClipboardManager instance keeps its own service field, so that field is
                // patched too. With a null context only the ServiceManager entry below gets
                // replaced.
                ClipboardManager.ClipboardManagerDefault.mService.set(clipboardManager, (IInterface) Garsadex_e());

            }
            Garsadex_c(Context.CLIPBOARD_SERVICE);
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("DefaultClipBoardStub", "default clip replace above 8.0");
        } else {
            ClipboardManager.ClipboardManagerDefault.sService.set((IInterface) Garsadex_e());
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("DefaultClipBoardStub", "default clip replace below 8.0");
        }
    }

    @Override
    public boolean Garsadex_b() {
        boolean ret = true;

        if (com.garsadex.sdk.sandbox.common.utils.Garsadex_b.Garsadex_h()) {
            // Reference comparison: the binder registered under "clipboard" must be the very
            // object returned by Garsadex_g().
            IBinder rawBinder = ServiceManager.getService.call("clipboard");
            if (Garsadex_g() == null) {
                ret = false;
            } else if (rawBinder != Garsadex_g()) {
                ret = false;
            }
        } else {
            if (ClipboardManager.ClipboardManagerDefault.getService.call()
                    != Garsadex_e()) {
                ret = false;
            }
        }
        return ret;
    }
}
