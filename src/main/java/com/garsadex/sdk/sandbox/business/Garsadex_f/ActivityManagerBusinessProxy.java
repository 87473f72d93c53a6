/*
 * Installs seven interceptors on activity-manager calls through hookManager; all are registered by
 * Garsadex_a(), and each registration is skipped when hookManager is null. The five start-activity
 * variants pass their argument array to modifyIntentArgs, which swaps the Intent at a fixed index
 * for intentHelper's rewritten version before the call is forwarded. getIntentSenderWithFeature
 * rewrites the first Intent of the first Intent[] argument, but only for activity-type senders.
 * sendIntentSender asks intentHelper.Garsadex_e() whether to forward at all. Arguments are edited
 * in place, so the forwarded call receives the rewritten values.
 */
package com.garsadex.sdk.sandbox.business.Garsadex_f;

import android.content.Intent;

import com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b;
import com.garsadex.sdk.sandbox.base.mirror.ActivityManagerNative;
import com.garsadex.sdk.sandbox.business.ConfigManager;

import java.lang.reflect.Method;

/**
 * Rewrites outgoing Intents through intentHelper under the "share_restriction" policy. Each hook
 * runs only while config.isMethodEnable accepts the name returned by its Garsadex_a(). The config
 * is read once, in the constructor.
 */
class ActivityManagerBusinessProxy extends com.garsadex.sdk.sandbox.common.Garsadex_a {

    /**
     * Shared by all hooks: Garsadex_b(Intent) produces the replacement Intent, and Garsadex_e()
     * decides whether sendIntentSender proceeds.
     */
    private Garsadex_j intentHelper;
    /**
     * Target on which every hook is registered; when it is null, Garsadex_a() registers nothing.
     */
    private com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_a.Garsadex_a hookManager;
    private com.garsadex.sdk.sandbox.config.Config config;

    public ActivityManagerBusinessProxy(com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_a.Garsadex_a hookManager,
            Garsadex_j intentHelper) {
        this.hookManager = hookManager;
        this.intentHelper = intentHelper;
        this.config = ConfigManager.getConfig("share_restriction");
    }

    private void hookGetIntentSenderWithFeature() {
        if (hookManager != null) {
            hookManager.Garsadex_a(new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {
                @Override
                public boolean Garsadex_b() {
                    return config.isMethodEnable(Garsadex_a());
                }

                @Override
                public Object Garsadex_b(Object receiver, Method method, Object... args) {
                    Garsadex_b.Garsadex_c("ActivityManagerBusinessProxy", "hookGetIntentSenderwithFeature called");

                    try {
                        // If args is empty or args[0] is not an Integer, the exception is caught
                        // below. The code then falls through to the rewrite loop, treating the
                        // call as activity-type.
                        int type = (int) args[0];
                        // Only activity-type senders are rewritten; a sender of any other type is
                        // forwarded with its arguments unchanged.
                        if (type != ActivityManagerNative.Oreo.INTENT_SENDER_ACTIVITY.get()) {
                            Garsadex_b.Garsadex_c("ActivityManagerBusinessProxy",
                                    "hookGetIntentSenderwithFeature type: " + type + " ,Activity type:"
                                            + ActivityManagerNative.Oreo.INTENT_SENDER_ACTIVITY.get());
                            return super.Garsadex_b(receiver, method, args);
                        }
                    } catch (Exception e) {
                        Garsadex_b.Garsadex_c("ActivityManagerBusinessProxy",
                                "hookGetIntentSenderwithFeature called" + e.getMessage());
                    }

                    // Scans for the first Intent[] argument. An empty array ends the scan without
                    // a rewrite, and only element 0 is replaced, so later Intents in the array
                    // pass through unchanged.
                    for (int i = 0; i < args.length; i++) {
                        if (args[i] instanceof Intent[]) {
                            if (((Intent[]) args[i]).length <= 0) {
                                break;
                            }

                            Garsadex_b.Garsadex_c("ActivityManagerBusinessProxy",
                                            "share busyness modifyArgs");

                            // an empty Intent is left untouched
                            if (!"Intent {  }".equals(((Intent[]) args[i])[0].toString())) {

                                ((Intent[]) args[i])[0] = intentHelper
                                        .Garsadex_b(((Intent[]) args[i])[0]);
                            }

                            // Stops after the first Intent[], so a second array argument is never
                            // touched.
                            break;
                        }
                    }

                    // Reached both after a rewrite and when no Intent[] argument exists.
                    return super.Garsadex_b(receiver, method, args);
                }

                @Override
                public String Garsadex_a() {
                    // Also the key that config.isMethodEnable checks in Garsadex_b() above.
                    return "getIntentSenderWithFeature";
                }
            });
        }
    }

    /**
     * Allows or blocks the whole send rather than rewriting it, since no argument is modified
     * here.
     */
    private void hookSendIntentSender() {
        if (hookManager != null) {
            hookManager.Garsadex_a(new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {
                @Override
                public boolean Garsadex_b() {
                    return config.isMethodEnable(Garsadex_a());
                }

                @Override
                public Object Garsadex_b(Object receiver, Method method, Object... args) {
                    Garsadex_b.Garsadex_c("ActivityManagerBusinessProxy", "hookSendIntentSender called" + args.length);

                    // When intentHelper.Garsadex_e() is false, the call never reaches the original
                    // method and 0 is returned to the caller instead.
                    if (intentHelper.Garsadex_e()) {
                        return super.Garsadex_b(receiver, method, args);
                    }

                    // Returned as a boxed Integer in place of the original method's result.
                    return 0;
                }

                @Override
                public String Garsadex_a() {
                    return "sendIntentSender";
                }
            });
        }
    }

    private void hookStartActivity() {
        if (hookManager != null) {
            hookManager.Garsadex_a(new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {
                @Override
                public boolean Garsadex_b() {
                    return config.isMethodEnable(Garsadex_a());
                }

                @Override
                public Object Garsadex_b(Object receiver, Method method, Object... args) {
                    // Rewrites the Intent argument in place before forwarding, so the forwarded
                    // call receives intentHelper's version.
                    modifyIntentArgs(args);

                    return super.Garsadex_b(receiver, method, args);
                }

                @Override
                public String Garsadex_a() {
                    return "startActivity";
                }
            });
        }
    }

    /**
     * Differs from hookStartActivity only in the method name it answers to, which is what
     * config.isMethodEnable checks.
     */
    private void hookStartActivityAndWait() {
        if (hookManager != null) {
            hookManager.Garsadex_a(new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {
                @Override
                public boolean Garsadex_b() {
                    return config.isMethodEnable(Garsadex_a());
                }

                @Override
                public Object Garsadex_b(Object receiver, Method method, Object... args) {
                    modifyIntentArgs(args);

                    return super.Garsadex_b(receiver, method, args);
                }

                @Override
                public String Garsadex_a() {
                    return "startActivityAndWait";
                }
            });
        }
    }

    private void hookStartActivityAsCaller() {
        if (hookManager != null) {
            hookManager.Garsadex_a(new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {
                @Override
                public boolean Garsadex_b() {
                    return config.isMethodEnable(Garsadex_a());
                }

                @Override
                public Object Garsadex_b(Object receiver, Method method, Object... args) {
                    modifyIntentArgs(args);

                    return super.Garsadex_b(receiver, method, args);
                }

                @Override
                public String Garsadex_a() {
                    return "startActivityAsCaller";
                }
            });
        }
    }

    private void hookStartActivityAsUser() {
        if (hookManager != null) {
            hookManager.Garsadex_a(new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {
                @Override
                public boolean Garsadex_b() {
                    return config.isMethodEnable(Garsadex_a());
                }

                @Override
                public Object Garsadex_b(Object receiver, Method method, Object... args) {
                    modifyIntentArgs(args);

                    return super.Garsadex_b(receiver, method, args);
                }

                @Override
                public String Garsadex_a() {
                    return "startActivityAsUser";
                }
            });
        }
    }

    private void hookStartActivityWithConfig() {
        if (hookManager != null) {
            hookManager.Garsadex_a(new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {
                @Override
                public boolean Garsadex_b() {
                    return config.isMethodEnable(Garsadex_a());
                }

                @Override
                public Object Garsadex_b(Object receiver, Method method, Object... args) {
                    modifyIntentArgs(args);

                    return super.Garsadex_b(receiver, method, args);
                }

                @Override
                public String Garsadex_a() {
                    return "startActivityWithConfig";
                }
            });
        }
    }

    /**
     * Each hook is gated separately by its own method name in config, so a policy can enable, for
     * example, startActivity while leaving sendIntentSender unhooked.
     */
    @Override
    public void Garsadex_a() {
        hookStartActivity();
        hookStartActivityAsCaller();
        hookStartActivityAsUser();
        hookStartActivityAndWait();
        hookStartActivityWithConfig();
        hookGetIntentSenderWithFeature();
        hookSendIntentSender();
    }

    /**
     * The Intent is at index 2 when com.garsadex.sdk.sandbox.common.utils.Garsadex_b.Garsadex_d() is
     * true, and at index 1 otherwise. args must be at least that long and hold an Intent or null
     * at that index. The helper's result replaces the caller's argument in place, so the forwarded
     * call carries the rewritten Intent.
     */
    private void modifyIntentArgs(Object... args) {
        // A null array leaves nothing to rewrite, and the caller forwards the call as is.
        if (args == null) {
            return;
        }

        Garsadex_b.Garsadex_c("ActivityManagerBusinessProxy",
                        "share busyness modifyArgs");

        if (com.garsadex.sdk.sandbox.common.utils.Garsadex_b.Garsadex_d()) {
            // A non-Intent value at this index throws ClassCastException, which is not caught
            // here. A null passes the cast and reaches intentHelper.Garsadex_b as null.
            args[2] = intentHelper.Garsadex_b((Intent) args[2]);
        } else {
            args[1] = intentHelper.Garsadex_b((Intent) args[1]);
        }
    }
}
