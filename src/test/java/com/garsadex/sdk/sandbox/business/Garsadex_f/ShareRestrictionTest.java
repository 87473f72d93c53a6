/*
 * Checks share restriction with the login policy whose shareOut white list names one app. Proxies
 * stand in for the activity manager and package manager: one records started intents, the other
 * answers queries with two apps. They are installed before initSdk, and the test then calls
 * through whatever now sits in those slots. A share to an app off the list becomes a start of
 * ChooserActivity that carries the original intent, a share to the listed app passes unchanged,
 * and queries lose the unlisted app.
 */
package com.garsadex.sdk.sandbox.business.Garsadex_f;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.IActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.IPackageManager;
import android.content.pm.ParceledListSlice;
import android.content.pm.ResolveInfo;
import android.os.IInterface;

import com.garsadex.sdk.sandbox.SandboxLogin;
import com.garsadex.sdk.sandbox.base.mirror.ActivityManagerNative;
import com.garsadex.sdk.sandbox.base.mirror.ActivityThread;
import com.garsadex.sdk.sandbox.base.mirror.Singleton;
import com.garsadex.sdk.sandbox.ui.ChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareRestrictionTest {

    /**
     * Fills in only a package and an activity class name, which is enough for results to be told
     * apart by package.
     */
    private static ResolveInfo app(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".ShareActivity";
        return info;
    }

    /** Robolectric has no activity or package manager service behind these calls: stand-ins that answer them. */
    private static List<Intent> installSystemServices() {
        // Records, in call order, each Intent that reaches the proxy's startActivity; the test
        // reads index 0 and 1 to match its two calls.
        List<Intent> started = new ArrayList<>();
        // The IActivityManager sits in the Oreo singleton's mInstance. It is replaced before
        // initSdk, so whatever the SDK takes from that slot during init starts from this proxy.
        Object singleton = ActivityManagerNative.Oreo.IActivityManagerSingleton.get();
        Singleton.mInstance.set(singleton, Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class<?>[]{IActivityManager.class}, (proxy, method, args) -> {
                    if ("startActivity".equals(method.getName())) {
                        // Index 2 is the Intent in the startActivity call the test makes (caller,
                        // calling package, intent, and so on).
                        started.add((Intent) args[2]);
                    }
                    // A handler that returns null for a method with an int return type throws
                    // NullPointerException when the value is unboxed, so int methods get 0 and
                    // everything else gets null.
                    return method.getReturnType() == int.class ? 0 : null;
                }));
        // Always answers queryIntentActivities with both apps, so an app missing from a result was
        // removed after this proxy answered.
        ActivityThread.sPackageManager.set((IInterface) Proxy.newProxyInstance(IPackageManager.class.getClassLoader(),
                new Class<?>[]{IPackageManager.class}, (proxy, method, args) ->
                        "queryIntentActivities".equals(method.getName())
                                ? new ParceledListSlice<>(Arrays.asList(app("com.example.chat"), app("edu.campus.mail")))
                                : null));
        return started;
    }

    @Test
    public void theSharePolicyRedirectsSharesToOtherAppsAndHidesThemFromQueries() throws Exception {
        List<Intent> started = installSystemServices();
        SandboxLogin.initSdk();
        SandboxLogin.loginWithPolicy();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "通知");

        IActivityManager am = (IActivityManager) Singleton.mInstance.get(ActivityManagerNative.Oreo.IActivityManagerSingleton.get());
        am.startActivity(null, pkg, new Intent(share).setPackage("com.example.chat"), null, null, null, 0, 0, null, null);
        am.startActivity(null, pkg, new Intent(share).setPackage("edu.campus.mail"), null, null, null, 0, 0, null, null);
        // The share to the unlisted app started ChooserActivity with the original intent in
        // EXTRA_INTENT. The share to the listed app was started as it was.
        assertEquals(ChooserActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals("com.example.chat", started.get(0).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getPackage());
        assertEquals("edu.campus.mail", started.get(1).getPackage());

        IPackageManager pm = (IPackageManager) ActivityThread.sPackageManager.get();
        // The stub answers with two apps, and one is expected back: only the white-listed mail app
        // survives.
        List<ResolveInfo> apps = pm.queryIntentActivities(share, null, 0L, 0).getList();
        assertEquals(1, apps.size());
        assertEquals("edu.campus.mail", apps.get(0).activityInfo.packageName);
    }
}
