/*
 * Hooks package manager calls so that activity queries and intent resolution made inside the
 * sandbox follow a share-restriction policy. The constructor stores the package hook, policy and
 * intent helper, and init then loads the "share_restriction" config and the system PackageManager,
 * and obtains a second hook on Honor devices. Garsadex_a() must run afterwards to register the
 * handlers: one answering Honor's checkGetInstalledAppsPermission, plus queryIntentActivities and
 * resolveIntent handlers on the package hook, each active only while the share config enables its
 * method name. The query handler runs the real call, may append entries from targeted re-queries,
 * then drops packages the policy rejects; the resolve handler falls back to a fresh query when the
 * resolved activity is blocked or is a helper component.
 */
package com.garsadex.sdk.sandbox.business.Garsadex_f;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ParceledListSlice;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.garsadex.sdk.appadapter.SFSpecificAppAdapter;
import com.garsadex.sdk.sandbox.SandboxManager;
import com.garsadex.sdk.sandbox.business.ConfigManager;
import com.garsadex.sdk.sandbox.common.utils.VendorIdentifyUtils;
import com.garsadex.sdk.sandbox.config.ShareConfig;
import com.garsadex.sdk.sandbox.ui.ChooserActivity;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

/**
 * All fields are set in the constructor and init; the handlers registered by Garsadex_a() read
 * shareConfig, policy, intentHelper and packageManager later, each time a hooked method is
 * invoked.
 */
class PackageManagerBusinessProxy extends com.garsadex.sdk.sandbox.common.Garsadex_a {
    private static final String TAG = "PackageManagerBusinessProxy";
    private com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_f.Garsadex_a honorHook;
    private com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_f.Garsadex_b packageHook;
    private PackageManager packageManager;
    private ShareConfig shareConfig;

    private Garsadex_j intentHelper;
    private Garsadex_i policy;

    /**
     * init() runs last so that shareConfig and packageManager are ready before Garsadex_a()
     * registers handlers; packageHook may be null, in which case Garsadex_a() registers no package
     * handlers.
     */
    public PackageManagerBusinessProxy(com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_f.Garsadex_b packageHook,
                                       Garsadex_i policy,
                                       Garsadex_j intentHelper) {
        this.packageHook = packageHook;
        this.policy = policy;
        this.intentHelper = intentHelper;
        init();
    }

    private void init() {
        // The cast means a config of any other type for this key throws ClassCastException while
        // the proxy is being built.
        shareConfig = (ShareConfig) ConfigManager.getConfig("share_restriction");
        packageManager = SandboxManager.getContext().getPackageManager();
        if (VendorIdentifyUtils.isHonor()) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c(TAG, "is honor device.");
            // honorHook is only created on Honor devices, so on every other device Garsadex_a()
            // skips the Honor hook entirely.
            honorHook = com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_f.Garsadex_a.Garsadex_i();
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c(TAG, "is honor device. isHooked:" + Garsadex_a(honorHook));
        } else {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c(TAG, "not honor device.");
        }
    }

    /**
     * Each handler gives the hooked method name through Garsadex_a(), whether it is active through
     * Garsadex_b(), and the replacement body through Garsadex_b(proxy, method, args).
     */
    @Override
    public void Garsadex_a() {
        if (honorHook != null) {
            honorHook.Garsadex_a(new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {
                @Override
                public Object Garsadex_b(Object proxy, Method method, Object... args) {
                    com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_a(TAG, "Honor HwPackageManager invoke method:" + method.getName());
                    // 返回0表示有权限
                    return 0;
                }

                @Override
                public String Garsadex_a() {
                    return "checkGetInstalledAppsPermission";
                }

                @Override
                public boolean Garsadex_b() {
                    return true;
                }
            });
        }

        if (packageHook != null) {
            packageHook.Garsadex_a(new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {
                @Override
                public boolean Garsadex_b() {
                    // The config key is the hooked method name from Garsadex_a(), so renaming that
                    // string also changes which share setting enables the hook.
                    return shareConfig.isMethodEnable(Garsadex_a());
                }

                @Override
                public String Garsadex_a() {
                    return "queryIntentActivities";
                }

                @Override
                public Object Garsadex_b(Object proxy, Method method, Object... args) {
                    boolean result = false;
                    // Only intents accepted by policy.Garsadex_r are filtered; all others fall
                    // through to the unmodified call at the end.
                    if (policy.Garsadex_r((Intent) args[0])) {
                        Intent srcIntent = (Intent) args[0];
                        com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c(TAG, "queryIntentActivities: " + srcIntent);
                        // These three flags come from the source intent once per call and are
                        // reused for every entry checked in the removal loop below.
                        result = policy.Garsadex_k(srcIntent);
                        boolean audioRecord = Garsadex_f.Garsadex_c().Garsadex_b(srcIntent);
                        boolean vpnStatus = Garsadex_f.Garsadex_c().Garsadex_a(srcIntent);
                        // This list is then changed in place: the helpers below append to it and
                        // the loop removes from it.
                        List<ResolveInfo> resolveInfos = queryOriginal(proxy, method, args);
                        // 只有处理隐式安全App才需要修改ResolveInfo列表
                        if (isIntentDealSafeApp(srcIntent)) {
                            // Order matters: each helper first scans resolveInfos for its own
                            // package and returns early when found, and entries appended here also
                            // pass through the policy loop below.
                            addCaptureActivities(proxy, method, srcIntent, resolveInfos, args);
                            dealSecureBrowser(proxy, method, srcIntent, resolveInfos, args);
                            dealSecureWps(proxy, method, srcIntent, resolveInfos, args);
                        }
                        // An explicit Iterator is used because iterator.remove() is the only way
                        // to drop entries while traversing; calling resolveInfos.remove inside a
                        // for-each would throw ConcurrentModificationException.
                        for (final Iterator<ResolveInfo> iterator = resolveInfos.iterator(); iterator.hasNext(); ) {
                            final ResolveInfo resolveInfo = iterator.next();
                            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c(TAG, "queryIntentActivities ResolveInfo info: " + resolveInfo.activityInfo.packageName);
                            if (!policy.Garsadex_a(resolveInfo.activityInfo.packageName, result, audioRecord, vpnStatus)) {
                                iterator.remove();
                                com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c(TAG, "queryIntentActivities ResolveInfo remove: " + resolveInfo.activityInfo.packageName);
                            }
                        }
                        com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c(TAG, "queryIntentActivities: activities" + resolveInfos.size());
                        // The same intentHelper.Garsadex_f() transform as in queryOriginal is
                        // applied again, after entries were appended and removed.
                        List<ResolveInfo> filtered = intentHelper.Garsadex_f()
                                ? com.garsadex.sdk.sandbox.business.Garsadex_f.Garsadex_k.Garsadex_a.Garsadex_a(resolveInfos)
                                : resolveInfos;
                        // Android 7.0+ answers with a ParceledListSlice rather than a List.
                        return method.getReturnType() == ParceledListSlice.class ? new ParceledListSlice<>(filtered) : filtered;
                    }
                    // Intents the policy does not select reach the real method unchanged, with its
                    // original return type.
                    return super.Garsadex_b(proxy, method, args);
                }

                // Invokes the real method and unwraps a ParceledListSlice through getList(),
                // otherwise casts the result to a List; the intentHelper transform is applied only
                // when Garsadex_f() is true.
                private List<ResolveInfo> queryOriginal(Object proxy, Method method, Object[] args) {
                    List<ResolveInfo> originalResolveInfos;
                    Object original = super.Garsadex_b(proxy, method, args);
                    originalResolveInfos = original instanceof ParceledListSlice
                            ? ((ParceledListSlice<ResolveInfo>) original).getList() : (List<ResolveInfo>) original;
                    return intentHelper.Garsadex_f()
                            ? com.garsadex.sdk.sandbox.business.Garsadex_f.Garsadex_k.Garsadex_a.Garsadex_a(originalResolveInfos)
                            : originalResolveInfos;
                }

                // Runs only for image or video capture on API 30 (R) and later, and only when no
                // entry from com.garsadex.emm.media is already present.
                private void addCaptureActivities(Object proxy, Method method, Intent intent, List<ResolveInfo> resolveInfos, Object[] args) {
                    String action = intent.getAction();
                    ComponentName component = intent.getComponent();
                    if ((MediaStore.ACTION_IMAGE_CAPTURE.equals(action)
                            || MediaStore.ACTION_VIDEO_CAPTURE.equals(action))
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        for (ResolveInfo resolveInfo : resolveInfos) {
                            if (resolveInfo.activityInfo.packageName.equals("com.garsadex.emm.media")) {
                                return;
                            }
                        }

                        ComponentName cameraComponent = null;
                        String srcAction = "";
                        // action cannot be null here because the check above matched it to one of
                        // the two capture actions, so the switch never sees null and its default
                        // branch is not reached.
                        switch (action) {
                            case MediaStore.ACTION_IMAGE_CAPTURE:
                                cameraComponent = com.garsadex.sdk.sandbox.common.Garsadex_i.Garsadex_b.Garsadex_a();
                                srcAction = "android.media.action.GARSADEX_CAPTURE";
                                break;
                            case MediaStore.ACTION_VIDEO_CAPTURE:
                                cameraComponent = com.garsadex.sdk.sandbox.common.Garsadex_i.Garsadex_b.Garsadex_b();
                                srcAction = "android.media.action.GARSADEX_VIDEO_CAPTURE";
                                break;
                            default:
                                break;
                        }
                        // The intent object is args[0] itself, so changing it in place is what
                        // makes queryOriginal query the custom capture action and component; the
                        // original action and component are put back afterwards.
                        intent.setAction(srcAction);
                        intent.setComponent(cameraComponent);
                        List<ResolveInfo> cameraResolveInfos = queryOriginal(proxy, method, args);
                        if (cameraResolveInfos != null && !cameraResolveInfos.isEmpty()) {
                            // 此处不按packageName去重
                            resolveInfos.addAll(cameraResolveInfos);
                        }
                        intent.setAction(action);
                        intent.setComponent(component);
                    }
                }

                // Applies to ACTION_VIEW on API 31 (S) and later, and only when the WPS package
                // named by SFSpecificAppAdapter is not already in the list.
                private void dealSecureWps(Object proxy, Method method, Intent intent, List<ResolveInfo> resolveInfos, Object[] args) {
                    if (Intent.ACTION_VIEW.equals(intent.getAction()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        String wpsPackageName = SFSpecificAppAdapter.getInstance().getWPSPackageName();
                        for (ResolveInfo resolveInfo : resolveInfos) {
                            if (TextUtils.equals(resolveInfo.activityInfo.packageName, wpsPackageName)) {
                                return;
                            }
                        }
                        // A copy is made so that setting the package does not alter the caller's
                        // intent; the real call reads args, so the copy is placed there.
                        Intent newIntent = new Intent(intent);
                        newIntent.setPackage(wpsPackageName);

                        //临时把args[0]替换成newIntent，查询后再把原来的Intent设置回去
                        args[0] = newIntent;
                        List<ResolveInfo> secureWpsResolveInfos = queryOriginal(proxy, method, args);
                        if (secureWpsResolveInfos != null && !secureWpsResolveInfos.isEmpty()) {
                            // Only results whose package equals the WPS package are appended, so
                            // anything else the targeted query returns is ignored.
                            for (ResolveInfo resolveInfo : secureWpsResolveInfos) {
                                if (TextUtils.equals(resolveInfo.activityInfo.packageName, wpsPackageName)) {
                                    com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c(TAG, "dealSecureWPS, add info:" + resolveInfo);
                                    resolveInfos.add(resolveInfo);
                                }
                            }
                        }
                        // Restoring args[0] matters because the caller still holds args and later
                        // code reads the original intent from it.
                        args[0] = intent;
                    }
                }

                // Same pattern as dealSecureWps, for com.garsadex.chrome and any ACTION_VIEW
                // intent.
                private void dealSecureBrowser(Object proxy, Method method, Intent intent, List<ResolveInfo> resolveInfos, Object[] args) {
                    if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
                        return;
                    }
                    for (ResolveInfo resolveInfo : resolveInfos) {
                        if (resolveInfo.activityInfo.packageName.equals("com.garsadex.chrome")) {
                            return;
                        }
                    }

                    // As with WPS, a copy limited to com.garsadex.chrome is queried, but there is
                    // no API level check here.
                    Intent newIntent = new Intent(intent);
                    com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c(TAG, "dealSecureBrowser intent:" + intent);
                    newIntent.setPackage("com.garsadex.chrome");
                    com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c(TAG, "dealSecureBrowser setPackage after newIntent:" + newIntent);

                    //临时把args[0]替换成newIntent，查询后再把原来的Intent设置回去
                    args[0] = newIntent;
                    List<ResolveInfo> secureBrowserResolveInfos = queryOriginal(proxy, method, args);
                    if (secureBrowserResolveInfos != null && !secureBrowserResolveInfos.isEmpty()) {
                        for (ResolveInfo resolveInfo : secureBrowserResolveInfos) {
                            if (resolveInfo.activityInfo.packageName.equals("com.garsadex.chrome")) {
                                com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c(TAG, "dealSecureBrowser, add info:" + resolveInfo);
                                resolveInfos.add(resolveInfo);
                            }
                        }
                    }
                    // Puts the original intent back into args after the targeted query.
                    args[0] = intent;
                }

                // An explicit package wins over the component; for example, package "a" with
                // component "b/.X" returns "a", while no package and a component with an empty
                // package returns null.
                private String getTargetPackage(Intent intent) {
                    if (intent == null) {
                        return null;
                    }
                    String packageName = intent.getPackage();
                    if (!TextUtils.isEmpty(packageName)) {
                        return packageName;
                    }
                    ComponentName component = intent.getComponent();
                    if (component == null || TextUtils.isEmpty(component.getPackageName())) {
                        return null;
                    }
                    com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c(TAG, "intent component:" + component);
                    return component.getPackageName();
                }

                // The selector is checked before the target package, so an intent with a selector
                // returns false even if it has no target.
                private boolean isIntentDealSafeApp(Intent intent) {
                    if (intent == null) {
                        return false;
                    }
                    if (intent.getSelector() != null) {
                        com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c(TAG, "isIntentDealSafeApp, intent has selector:" + intent.getSelector());
                        return false;
                    }
                    String packageName = getTargetPackage(intent);
                    if (!TextUtils.isEmpty(packageName)) {
                        com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c(TAG, "isIntentDealSafeApp, intent has target package:" + packageName);
                        return false;
                    }
                    return true;
                }
            });

            packageHook.Garsadex_a(new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {

                @Override
                public boolean Garsadex_b() {
                    return shareConfig.isMethodEnable(Garsadex_a());
                }

                @Override
                public String Garsadex_a() {
                    return "resolveIntent";
                }

                @Override
                public Object Garsadex_b(Object proxy, Method method, Object... args) {
                    // fixIntentIfNeeded rewrites srcIntent, which is args[0], so both
                    // policy.Garsadex_k and the underlying resolve see the rewritten intent.
                    if (policy.Garsadex_r((Intent) args[0])) {
                        boolean result = false;
                        final Intent srcIntent = (Intent) args[0];
                        com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c(TAG, "resolveIntent: " + srcIntent);
                        fixIntentIfNeeded(srcIntent);
                        result = policy.Garsadex_k(srcIntent);
                        // The real resolve is called with the same args, so it resolves the intent
                        // as rewritten by fixIntentIfNeeded.
                        final ResolveInfo info = (ResolveInfo) super.Garsadex_b(proxy, method, args);
                        if (info != null && info.activityInfo != null) {
                            // The key is built from the application's package plus the activity
                            // name, so it can match the components returned by intentHelper.
                            final ComponentName componentName = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                            // The fallback is taken when the resolved activity is one of the two
                            // helper components or when the policy rejects its package for this
                            // result flag.
                            if (componentName.equals(intentHelper.Garsadex_c()) ||
                                    componentName.equals(intentHelper.Garsadex_a()) ||
                                    !policy.Garsadex_a(info.activityInfo.packageName, result)) {
                                // 只有一个时直接返回，多个时返回新的ResolveInfo
                                final List<ResolveInfo> infos = packageManager.queryIntentActivities(srcIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                if (infos.size() <= 0) {
                                    return null;
                                } else if (infos.size() == 1) {
                                    return infos.get(0);
                                } else {
                                    // ResolveInfo's copy constructor builds a new object from
                                    // intentHelper.Garsadex_d(); for example, three matches
                                    // produce this copy instead of any one of the three.
                                    return new ResolveInfo(intentHelper.Garsadex_d());
                                }
                            }
                        }
                        // Reached when the resolved activity is allowed or when resolution
                        // returned null or an entry without activityInfo; that result is passed
                        // back unchanged.
                        return info;
                    }
                    return super.Garsadex_b(proxy, method, args);
                }

                /**
                 * 将 MIUI chooser 替换为 ChooserActivity
                 */
                private void fixIntentIfNeeded(Intent resolveIntent) {
                    // The rewrite happens only when SFSpecificAppAdapter reports a Verse app and
                    // the action is exactly "miui.intent.action.MIUI_CHOOSER"; setClass then makes
                    // the intent explicit, targeting the sandbox's own ChooserActivity.
                    if (SFSpecificAppAdapter.getInstance().isVerseApp()) {
                        if (TextUtils.equals(resolveIntent.getAction(), "miui.intent.action.MIUI_CHOOSER")) {
                            resolveIntent.setAction(Intent.ACTION_CHOOSER);
                            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c(TAG, "fixIntentIfNeeded, resolveIntent: " + resolveIntent);
                            resolveIntent.setClass(SandboxManager.getContext(), ChooserActivity.class);
                        }
                    }
                }
            });
        }
    }
}
