/*
 * Routes content-provider lookups, broadcasts and intent-sender creation in this process through
 * the file sandbox by registering method handlers on two hook objects. The constructor reads the
 * "file_operation" config and derives a provider type from the package name. Garsadex_a() then
 * registers three handlers on the activity-manager hook and one on the activity-thread-ext hook,
 * skipping each hook that is null. Each handler names its target method in Garsadex_a() and
 * reports its config switch in Garsadex_b(). In its own Garsadex_b() it rewrites arguments or
 * results around super. Provider holders returned by getContentProvider can have their provider
 * field swapped for a dynamic proxy.
 */
package com.garsadex.sdk.sandbox.business.Garsadex_c;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.garsadex.sdk.sandbox.SandboxManager;
import com.garsadex.sdk.sandbox.base.mirror.ContentProviderHolder;
import com.garsadex.sdk.sandbox.base.mirror.IContentProvider;
import com.garsadex.sdk.sandbox.business.ConfigManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

class Garsadex_a extends com.garsadex.sdk.sandbox.common.Garsadex_a {
    /**
     * Either hook may be null, for example when the config turns hooks off. Each registration
     * below checks for null first.
     */
    private com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_a.Garsadex_a activityManagerHook;
    private com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_e.Garsadex_a activityThreadExtHook;
    private String packageName;
    /**
     * Set once by initProviderType() in the constructor. It decides which authorities
     * getContentProvider redirects or wraps.
     */
    private com.garsadex.sdk.sandbox.common.Garsadex_j.Garsadex_a providerType;
    private com.garsadex.sdk.sandbox.config.Garsadex_c fileConfig;

    public Garsadex_a(com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_a.Garsadex_a hook, com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_e.Garsadex_a oplusActivityThreadExt) {
        activityManagerHook = hook;
        activityThreadExtHook = oplusActivityThreadExt;
        // The handlers below use fileConfig without a null check, so it must be non-null by the
        // time any of them runs.
        fileConfig = (com.garsadex.sdk.sandbox.config.Garsadex_c) ConfigManager.getConfig("file_operation");
        initProviderType();
    }

    @Override
    public void Garsadex_a() {
        // The three registrations are independent. A null hook only drops the handlers meant for
        // that hook.
        hookProviderMethods();
        hookBroadcastIntent();
        hookGetIntentSender();
    }

    private void hookBroadcastIntent() {
        // Captured once at registration, so the method name and the intent index below always
        // agree for the life of the handler.
        int sdkInt = Build.VERSION.SDK_INT;
        if (activityManagerHook != null) {
            activityManagerHook.Garsadex_a(new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {
                private boolean isLegacySdk() {
                    // R is API 30. On API 29 this returns true, so the handler targets
                    // broadcastIntent.
                    return sdkInt < Build.VERSION_CODES.R;
                }

                @Override
                public String Garsadex_a() {
                    if (isLegacySdk()) {
                        return "broadcastIntent";
                    }
                    // Android 11 起使用 broadcastIntentWithFeature
                    return "broadcastIntentWithFeature";
                }

                @Override
                public boolean Garsadex_b() {
                    return fileConfig.isMethodEnable(Garsadex_a());
                }

                @Override
                public Object Garsadex_b(Object receiver, Method method, Object... args) {
                    // With the file-space switch off, the broadcast goes out unchanged.
                    if (!fileConfig.isEnabled()) {
                        return super.Garsadex_b(receiver, method, args);
                    }
                    // broadcastIntentWithFeature takes a calling-feature argument before the
                    // intent, which moves the intent one slot later. On API 30 it is read from
                    // args[2], on API 29 from args[1].
                    int intentIndex = isLegacySdk() ? 1 : 2;
                    Intent intent = (Intent) args[intentIndex];
                    String action = intent != null ? intent.getAction() : null;
                    // A null intent gives a null action, so the equals check fails and the
                    // broadcast goes on untouched. That is why intent needs no separate null check
                    // on the next line.
                    if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(action)) {
                        if (intent.getData() != null && (TextUtils.equals("file", intent.getData().getScheme()))) {
                            // The service is started before the rewritten broadcast is passed to
                            // super at the end of this method.
                            startMediaScannerService(SandboxManager.getContext());
                            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("ContentProviderProxy", "hook sendBroadcastIntent, use action garsadex.intent.action.MEDIA_SCAN replace android.intent.action.MEDIA_SCANNER_SCAN_FILE.");
                            intent.setAction("garsadex.intent.action.MEDIA_SCAN");
                            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the receiver
                            // even if its package is in the stopped state. Without it, the system
                            // skips stopped packages.
                            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                            intent.setComponent(new ComponentName("com.garsadex.emm.media", "com.garsadex.emm.providers.media.MediaScannerReceiver"));
                            // The same Intent object was changed in place, so this only stores it
                            // back into the slot it came from.
                            args[intentIndex] = intent;
                        }
                    }
                    return super.Garsadex_b(receiver, method, args);
                }
            });
        }
    }

    private void hookProviderMethods() {
        if (activityThreadExtHook != null) {
            activityThreadExtHook.Garsadex_a(new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {
                @Override
                public boolean Garsadex_b() {
                    return fileConfig.isMethodEnable(Garsadex_a());
                }

                @Override
                public String Garsadex_a() {
                    return "isOplusProviderOptEnabled";
                }

                @Override
                public Object Garsadex_b(Object receiver, Method method, Object[] args) {
                    com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("ContentProviderProxy",
                            "isOplusProviderOptEnabled intercepted, return false forced");
                    // super is never called, so the real method never runs while this handler is
                    // active. Every call sees false.
                    return false; // 强制返回false
                }
            });
        }

        if (activityManagerHook != null) {
            activityManagerHook.Garsadex_a(new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {
                @Override
                public String Garsadex_a() {
                    return "getContentProvider";
                }

                @Override
                public boolean Garsadex_b() {
                    return fileConfig.isMethodEnable(Garsadex_a());
                }

                @Override
                public Object Garsadex_b(Object receiver, Method method, Object... args) {
                    // Defaults to true. The safe-media branch clears it, and the media-redirect
                    // branch and the final else set it from the file-space switch. The downloads
                    // branch leaves it true whatever the switch says.
                    boolean import2ReaderProvider = true;
                    boolean greaterThanM = com.garsadex.sdk.sandbox.common.utils.Garsadex_b.Garsadex_a();
                    // The utility check picks the argument layout. When it returns true the
                    // authority is args[2], otherwise args[1]. The same choice is used for the
                    // rewrites below.
                    String authority = greaterThanM ? (String) args[2] : (String) args[1];
                    boolean onFileSpaceSwitch = fileConfig.isEnabled();
                    // The real provider is looked up first with the unmodified args. If that
                    // lookup returns null, nothing is redirected or wrapped.
                    Object holder = super.Garsadex_b(receiver, method, args);
                    if (holder == null) {
                        return null;
                    }

                    Object redirectHolder = null;

                    // Document-storage lookups are wrapped only when the switch is on and the
                    // context check passes. The early return skips the media and downloads
                    // handling below.
                    if ("com.android.externalstorage.documents".equals(authority) && onFileSpaceSwitch
                            && com.garsadex.sdk.sandbox.common.Garsadex_h.Garsadex_a.Garsadex_a(SandboxManager.getContext())) {
                        replaceProviderWithProxy(authority, holder);
                        return holder;
                    }

                    if ("media".equals(authority)) {
                        if (providerType == com.garsadex.sdk.sandbox.common.Garsadex_j.Garsadex_a.SAFE_MEDIA_SERVICE
                                || providerType == com.garsadex.sdk.sandbox.common.Garsadex_j.Garsadex_a.SECURE_READER) {
                            //for安全相册，不需要代理到AndroidManifest中声明的media
                            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("ContentProviderProxy", "no need redirect mediaProvider for safe media!");
                            import2ReaderProvider = false;
                        } else {
                            // Points the same args array at the sandbox media authority and calls
                            // super a second time. The caller still gets the original holder,
                            // whose provider may later wrap this redirect.
                            if (com.garsadex.sdk.sandbox.common.utils.Garsadex_b.Garsadex_a()) {
                                args[2] = "com.garsadex.emm.providers.media";
                            } else {
                                args[1] = "com.garsadex.emm.providers.media";
                            }
                            redirectHolder = super.Garsadex_b(receiver, method, args);
                            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("ContentProviderProxy", "redirectHolder " + redirectHolder);
                            // Example: in a NONE-type process with the switch off, the redirect
                            // holder is still fetched but never used, and the original holder is
                            // returned unwrapped.
                            import2ReaderProvider = onFileSpaceSwitch;
                        }
                    } else if (providerType != com.garsadex.sdk.sandbox.common.Garsadex_j.Garsadex_a.SAFE_DOWNLOADS
                            && "downloads".equals(authority)) {
                        com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("ContentProviderProxy", "DownloadProvider detected");
                        if (com.garsadex.sdk.sandbox.common.utils.Garsadex_b.Garsadex_a()) {
                            args[2] = "garsadex_downloads";
                        } else {
                            args[1] = "garsadex_downloads";
                        }
                        redirectHolder = super.Garsadex_b(receiver, method, args);
                        com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("ContentProviderProxy", "redirectHolder " + redirectHolder);
                    } else {
                        // Any other authority gets no redirect holder. Its provider is wrapped
                        // only when the switch is on.
                        import2ReaderProvider = onFileSpaceSwitch;
                    }

                    if (import2ReaderProvider) {
                        // redirectHolder may be null here, for "media" with safe types excluded or
                        // any other authority. replaceProviderWithRedirect passes that null on to
                        // its handler.
                        replaceProviderWithRedirect(authority, holder, redirectHolder);
                    }

                    return holder;
                }
            });
        }
    }

    // 将 intent 的 data uri 按映射表替换为对应的 authority
    private void modifyIntentUri(Intent intent) {
        if (intent == null) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("ContentProviderProxy", "intent is null, no need modifyIntentURI");
            return;
        }

        Uri uri = intent.getData();

        if (uri == null || TextUtils.isEmpty(uri.getAuthority())) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("ContentProviderProxy", "uri or authority is null, no need modifyIntentURI: " + uri);
            return;
        }

        String uriStr = uri.toString();
        com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_a("ContentProviderProxy", "Authority = " + uri.getAuthority() + ", uri = " + uriStr);

        // The loop breaks after the first prefix that matches. Earlier table entries therefore win
        // when prefixes overlap.
        int index = 0;
        // First matching prefix wins. Garsadex_b_3 must be at least as long as Garsadex_a_3, because
        // the same index is used for both.
        for (int i = 0; i < com.garsadex.sdk.sandbox.business.Garsadex_c.Garsadex_d.Garsadex_a.Garsadex_a_3.length; i++) {
            if (uriStr.startsWith(com.garsadex.sdk.sandbox.business.Garsadex_c.Garsadex_d.Garsadex_a.Garsadex_a_3[i])) {
                index = i;
                // replaceFirst reads its first argument as a regular expression, so table prefixes
                // are matched as patterns here. setDataAndType is used because setData alone
                // clears the intent's type.
                intent.setDataAndType(Uri.parse(uriStr.replaceFirst(
                        com.garsadex.sdk.sandbox.business.Garsadex_c.Garsadex_d.Garsadex_a.Garsadex_a_3[index],
                        com.garsadex.sdk.sandbox.business.Garsadex_c.Garsadex_d.Garsadex_a.Garsadex_b_3[index]
                )), intent.getType());
                break;
            }
        }
    }

    /**
     * android file pick modify Intent
     */
    private void hookGetIntentSender() {
        if (activityManagerHook != null) {
            activityManagerHook.Garsadex_a(new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {
                @Override
                public Object Garsadex_b(Object receiver, Method method, Object... args) {
                    com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_a("ContentProviderProxy", "hookGetIntentSender called");
                    // args[5] is cast to Intent[], and only its first element is rewritten. Any
                    // other intents in the array go through unchanged.
                    if (args.length >= 6 && args[5] != null) {
                        Intent[] intents = (Intent[]) args[5];
                        if (intents.length <= 0) {
                            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_b("ContentProviderProxy", "hookGetIntentSender do nothing",
                                    "getIntentSender intent[] is empty");
                            return super.Garsadex_b(receiver, method, args);
                        }

                        com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_a("ContentProviderProxy", "hookGetIntentSender " + intents[0]);

                        Intent intent = intents[0];
                        modifyIntentUri(intent);

                        com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("ContentProviderProxy", "Final Intent:" + intent);
                    } else {
                        com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_b("ContentProviderProxy", "hookGetIntentSender do nothing",
                                "getIntentSender intent[] of args[5] is null");
                    }
                    return super.Garsadex_b(receiver, method, args);
                }

                @Override
                public String Garsadex_a() {
                    return "getIntentSender";
                }
                @Override
                public boolean Garsadex_b() {
                    return fileConfig.isMethodEnable(Garsadex_a());
                }
            });
        }
    }

    /**
     * Exactly three package names map to special types. Every other package, including a null
     * name, becomes NONE.
     */
    private void initProviderType() {
        packageName = SandboxManager.getPackageName();

        if ("com.garsadex.emm.media".equals(packageName)) {
            providerType = com.garsadex.sdk.sandbox.common.Garsadex_j.Garsadex_a.SAFE_MEDIA_SERVICE;
        } else if ("com.garsadex.providers.downloads".equals(packageName)) {
            providerType = com.garsadex.sdk.sandbox.common.Garsadex_j.Garsadex_a.SAFE_DOWNLOADS;
        } else if ("com.garsadex.securereader".equals(packageName)) {
            providerType = com.garsadex.sdk.sandbox.common.Garsadex_j.Garsadex_a.SECURE_READER;
        } else {
            providerType = com.garsadex.sdk.sandbox.common.Garsadex_j.Garsadex_a.NONE;
        }
    }

    /**
     * Reads the holder's provider field reflectively and wraps it in a proxy whose handler gets
     * both the real and the redirect provider. It then writes the proxy back into the same holder.
     * A null real provider leaves the holder untouched, and any reflection failure is logged and
     * swallowed, so the caller still gets a working holder.
     */
    private void replaceProviderWithRedirect(String authority, Object holder, Object redirectHolder) {
        try {
            Object realIContentProvider = ContentProviderHolder.provider.get(holder);
            if (realIContentProvider == null) {
                return;
            }

            Object redirectIContentProvider = null;
            if (redirectHolder != null) {
                redirectIContentProvider = ContentProviderHolder.provider.get(redirectHolder);
            }

            Class<?>[] interfaces = new Class<?>[]{IContentProvider.TYPE};
            InvocationHandler handler = new com.garsadex.sdk.sandbox.business.Garsadex_c.Garsadex_d.Garsadex_a(authority, realIContentProvider, redirectIContentProvider);
            Object newIContentProvider = Proxy.newProxyInstance(IContentProvider.TYPE.getClassLoader(), interfaces, handler);
            ContentProviderHolder.provider.set(holder, newIContentProvider);
        } catch (Exception e) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_a("ContentProviderProxy", "replaceContentProvider failed...", e);
        }
    }

    /**
     * Same swap as replaceProviderWithRedirect, but the handler gets only the real provider. It is
     * static because it reads no instance state.
     */
    private static void replaceProviderWithProxy(String authority, Object holder) {
        try {
            Object realIContentProvider = ContentProviderHolder.provider.get(holder);
            if (realIContentProvider == null) {
                return;
            }
            Class<?>[] interfaces = new Class<?>[]{IContentProvider.TYPE};
            InvocationHandler handler = new com.garsadex.sdk.sandbox.business.Garsadex_c.Garsadex_d.Garsadex_b(authority, realIContentProvider);
            Object newIContentProvider = Proxy.newProxyInstance(IContentProvider.TYPE.getClassLoader(), interfaces, handler);
            ContentProviderHolder.provider.set(holder, newIContentProvider);
        } catch (Exception e) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_a("ContentProviderProxy", "replaceContentProvider failed...", e);
        }
    }

    /**
     * Start emm-media-Service
     *
     * @param context
     */
    public static void startMediaScannerService(Context context) {
        // The explicit component sends the start request to the sandbox media package rather than
        // resolving it by action.
        Intent startIntent = new Intent();
        startIntent.setComponent(new ComponentName(
                "com.garsadex.emm.media",
                "com.garsadex.emm.providers.media.MediaScannerService"
        ));
        context.startService(startIntent);
    }
}
