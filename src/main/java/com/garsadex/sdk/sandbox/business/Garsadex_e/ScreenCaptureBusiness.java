/*
 * Enforces screen-capture blocking under the "capture_screen" policy in two ways. A lazily built
 * singleton reads the config once and, when its hook is enabled, obtains a window session object
 * and passes it to the inherited Garsadex_a(windowSession). Garsadex_a() then registers a
 * "hook_all" interceptor on that session. On each intercepted call, while the policy is enabled or
 * forced, it sets FLAG_SECURE on the first LayoutParams argument before forwarding. Garsadex_b()
 * re-reads the config and adds or clears FLAG_SECURE on the current top Activity's window, so a
 * screen already on show follows policy changes.
 */
package com.garsadex.sdk.sandbox.business.Garsadex_e;

import android.app.Activity;
import android.view.WindowManager.LayoutParams;

import com.garsadex.sdk.lifecyclemonitor.Foreground;
import com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b;
import com.garsadex.sdk.sandbox.business.ConfigManager;

import java.lang.reflect.Method;

public class ScreenCaptureBusiness extends com.garsadex.sdk.sandbox.common.Garsadex_a {

    /**
     * Created on the first getInstance call under the class lock and reused by every later call.
     */
    private static ScreenCaptureBusiness sInstance;
    /**
     * Read during field initialisation, before the constructor body runs, and consulted by the
     * session interceptor on every call. It is not refreshed when Garsadex_b() fetches a newer
     * config.
     */
    private com.garsadex.sdk.sandbox.config.Config captureConfig = ConfigManager.getConfig("capture_screen");
    private com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_h.Garsadex_a windowSession;

    /**
     * When the hook is disabled by config, windowSession stays null, so Garsadex_a() installs
     * nothing.
     */
    private ScreenCaptureBusiness() {
        // Java assertions are normally off at runtime, so a null config would instead throw at the
        // isHookEnabled call below.
        assert captureConfig != null;
        if (!captureConfig.isHookEnabled()) {
            Garsadex_b.Garsadex_d("ScreenCaptureBusiness", "screenCapture hook invalid by config");
            return;
        }
        Garsadex_b.Garsadex_c("ScreenCaptureBusiness", "screenCapture hook valid, config " + captureConfig.toString());
        windowSession = com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_h.Garsadex_a.Garsadex_i();
        if (Garsadex_a(windowSession)) {
            Garsadex_b.Garsadex_c("ScreenCaptureBusiness", "hook window session screenCapture success");
        } else {
            Garsadex_b.Garsadex_b("ScreenCaptureBusiness", "hook window session screenCapture failed");
        }
    }

    public static ScreenCaptureBusiness getInstance() {
        synchronized (ScreenCaptureBusiness.class) {
            if (sInstance == null) {
                sInstance = new ScreenCaptureBusiness();
            }
        }
        return sInstance;
    }

    @Override
    public void Garsadex_b() {
        // Fetched anew on each call so the latest policy applies; this local shadows the field of
        // the same name.
        com.garsadex.sdk.sandbox.config.Config captureConfig = ConfigManager.getConfig("capture_screen");
        // With no top Activity this method changes nothing.
        Activity activity = Foreground.get().getTopActivity();
        if (activity != null) {
            Garsadex_b.Garsadex_c("ScreenCaptureBusiness", "ScreenCapture onConfigUpdated to response Emmpolicy");
            LayoutParams attrs =  activity.getWindow().getAttributes();
            if (attrs != null) {
                // Either flag alone is enough to block capture; FLAG_SECURE is cleared only when
                // both are false.
                if (captureConfig.isEnabled() || captureConfig.isForceEnabled()) {
                    activity.getWindow().addFlags(LayoutParams.FLAG_SECURE);
                    Garsadex_b.Garsadex_c("ScreenCaptureBusiness", "ScreenCapture onConfigUpdated to set screen forbidden valid");
                    // The attributes object read above is updated to match the flag change made on
                    // the window.
                    attrs.flags |= LayoutParams.FLAG_SECURE;
                } else {
                    activity.getWindow().clearFlags(LayoutParams.FLAG_SECURE);
                    Garsadex_b.Garsadex_c("ScreenCaptureBusiness", "ScreenCapture onConfigUpdated to set screen forbidden invalid");
                    attrs.flags &= ~LayoutParams.FLAG_SECURE;
                }
            }
        }
    }

    @Override
    public void Garsadex_a() {
        if (windowSession != null) {
            windowSession.Garsadex_a(new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {
                @Override
                public boolean Garsadex_b() {
                    // The interceptor runs only while the config enables the name "hook_all".
                    return captureConfig.isMethodEnable(Garsadex_a());
                }

                @Override
                public Object Garsadex_b(Object receiver, Method method, Object... args) {

                    Garsadex_b.Garsadex_b("ScreenCaptureBusiness", "WindowSession method called:%s config: %s",
                            method.getName(), captureConfig);
                    // Checked per call against the config read at construction. A null config, or
                    // both flags off, forwards the arguments untouched.
                    if (captureConfig != null && (captureConfig.isEnabled() ||  captureConfig.isForceEnabled())) {
                        addFlagSecure(args);
                    }
                    return super.Garsadex_b(receiver, method, args);
                }

                @Override
                public String Garsadex_a() {
                    return "hook_all";
                }
            });
        }
    }

    /**
     * Only the first LayoutParams found is changed; null args, or args with no LayoutParams, leave
     * everything as is. For example, a LayoutParams with flags 0 leaves with flags equal to
     * FLAG_SECURE, and the forwarded call sees that value because the object is edited in place.
     */
    private void addFlagSecure(Object[] args) {
        Garsadex_b.Garsadex_a("ScreenCaptureBusiness", "addFlagSecure called");
        if (args != null) {
            for (Object item : args) {
                if (item instanceof LayoutParams) {
                    LayoutParams params  = (LayoutParams) item;
                    Garsadex_b.Garsadex_a("ScreenCaptureBusiness", "addFlagSecure  WindowManager.LayoutParams.FLAG_SECURE");
                    params.flags |= LayoutParams.FLAG_SECURE;
                    break;
                }
            }
        }
    }
}
