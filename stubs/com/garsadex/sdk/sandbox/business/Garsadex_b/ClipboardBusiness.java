// Stand-in for the SDK's clipboard business: while the policy isolates the clipboard, the clipboard service is proxied
// and clips that may not cross stay in the sandbox; when the policy lifts, the original service is put back.
package com.garsadex.sdk.sandbox.business.Garsadex_b;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;

import com.garsadex.sdk.Internal.GarsadexCore;
import com.garsadex.sdk.sandbox.SandboxManager;
import com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_b.DefaultClipboardStub;
import com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_b.SamsungClipboardStub;
import com.garsadex.sdk.sandbox.base.mirror.ServiceManager;
import com.garsadex.sdk.sandbox.base.mirror.clip.ClipboardManager;
import com.garsadex.sdk.sandbox.business.ConfigManager;
import com.garsadex.sdk.sandbox.config.ClipboardConfig;

import java.lang.reflect.Method;
import java.util.Map;

public class ClipboardBusiness extends com.garsadex.sdk.sandbox.common.Garsadex_a {

    private static ClipboardBusiness sInstance;

    private com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_a mStub;
    private volatile ClipData mSandboxClip;
    private boolean mReplaced;

    private ClipboardBusiness() {
    }

    public static synchronized ClipboardBusiness getInstance() {
        if (sInstance == null) {
            sInstance = new ClipboardBusiness();
        }
        return sInstance;
    }

    private static ClipboardConfig config() {
        return (ClipboardConfig) ConfigManager.getConfig("clipboard");
    }

    private boolean allows(int direction) {
        return (config().direction & direction) != 0;
    }

    /** Clips stay in the sandbox unless both directions are free. */
    private boolean isolated() {
        return !allows(ClipboardConfig.DIRECTION_IN) || !allows(ClipboardConfig.DIRECTION_OUT);
    }

    @Override
    public void Garsadex_a() {
        mStub = "samsung".equalsIgnoreCase(Build.MANUFACTURER)
                ? SamsungClipboardStub.newInstance() : DefaultClipboardStub.newInstance();
        mStub.Garsadex_a(hook("setPrimaryClip", (receiver, method, args) -> {
            ClipData clip = (ClipData) args[0];
            mSandboxClip = clip;
            if (allows(ClipboardConfig.DIRECTION_OUT) && withinLimit(clip)) {
                return callOriginal(receiver, method, args);
            }
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("ClipboardBusiness", "clip kept in the sandbox");
            return null;
        }));
        mStub.Garsadex_a(hook("getPrimaryClip", (receiver, method, args) ->
                isolated() ? mSandboxClip : callOriginal(receiver, method, args)));
        mStub.Garsadex_a(hook("getPrimaryClipDescription", (receiver, method, args) ->
                isolated() ? (mSandboxClip == null ? null : mSandboxClip.getDescription()) : callOriginal(receiver, method, args)));
        mStub.Garsadex_a(hook("hasPrimaryClip", (receiver, method, args) ->
                isolated() ? mSandboxClip != null : callOriginal(receiver, method, args)));
        mStub.Garsadex_a(hook("hasClipboardText", (receiver, method, args) ->
                isolated() ? mSandboxClip != null && mSandboxClip.getItemCount() > 0 && mSandboxClip.getItemAt(0).getText() != null
                        : callOriginal(receiver, method, args)));
    }

    private boolean withinLimit(ClipData clip) {
        int limit = config().lengthLimit;
        if (limit <= 0 || clip == null) {
            return true;
        }
        int length = 0;
        for (int i = 0; i < clip.getItemCount(); i++) {
            CharSequence text = clip.getItemAt(i).getText();
            length += text == null ? 0 : text.length();
        }
        return length <= limit;
    }

    private interface Body {
        Object run(Object receiver, Method method, Object[] args);
    }

    private static Object callOriginal(Object receiver, Method method, Object[] args) {
        return new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {
            @Override
            public String Garsadex_a() {
                return method.getName();
            }
        }.Garsadex_b(receiver, method, args);
    }

    private static com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a hook(String name, Body body) {
        return new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {
            @Override
            public String Garsadex_a() {
                return name;
            }

            @Override
            public boolean Garsadex_b() {
                return config().isMethodEnable(name);
            }

            @Override
            public Object Garsadex_b(Object receiver, Method method, Object... args) {
                return body.run(receiver, method, args);
            }
        };
    }

    /** Proxies the clipboard service while the policy isolates it, and puts the original back when it does not. */
    @Override
    public synchronized void Garsadex_b() {
        if (config().isIsolated()) {
            mReplaced = true;
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("ClipboardBusiness", "clipboard proxied: " + Garsadex_a(mStub));
        } else if (mReplaced) {
            mReplaced = false;
            mSandboxClip = null;
            restore();
        }
    }

    private void restore() {
        IInterface base = SandboxManager.getBaseClipBoardManager();
        Context context = GarsadexCore.getContext();
        if (base == null || context == null) {
            return;
        }
        ClipboardManager.ClipboardManagerDefault.mService.set(context.getSystemService(Context.CLIPBOARD_SERVICE), base);
        Map<String, IBinder> cache = ServiceManager.sCache == null ? null : ServiceManager.sCache.get();
        if (cache != null && base.asBinder() != null) {
            cache.put(Context.CLIPBOARD_SERVICE, base.asBinder());
        }
        com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("ClipboardBusiness", "clipboard service restored");
    }
}
