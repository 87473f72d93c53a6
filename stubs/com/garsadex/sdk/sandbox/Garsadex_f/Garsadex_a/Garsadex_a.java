// Stand-in for the SDK's IActivityManager hook stub: one proxy put into the activity manager's singleton.
package com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_a;

import com.garsadex.sdk.sandbox.base.mirror.ActivityManagerNative;
import com.garsadex.sdk.sandbox.base.mirror.Singleton;

public class Garsadex_a extends com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_a {

    private static Garsadex_a sInstance;

    private Garsadex_a(Object origin) {
        super(origin);
    }

    /** The singleton that holds IActivityManager: ActivityManager's since 8.0, else ActivityManagerNative's. */
    private static Object singleton() {
        if (ActivityManagerNative.Oreo.IActivityManagerSingleton != null) {
            return ActivityManagerNative.Oreo.IActivityManagerSingleton.get();
        }
        return ActivityManagerNative.gDefault == null ? null : ActivityManagerNative.gDefault.get();
    }

    /** The one stub, made on first use around the activity manager the process uses now. */
    public static synchronized Garsadex_a Garsadex_h() {
        if (sInstance == null) {
            Object singleton = singleton();
            Object origin = singleton == null ? null : Singleton.mInstance.get(singleton);
            if (origin == null) {
                origin = ActivityManagerNative.Oreo.getService != null
                        ? ActivityManagerNative.Oreo.getService.call() : ActivityManagerNative.getDefault.call();
            }
            sInstance = new Garsadex_a(origin);
        }
        return sInstance;
    }

    @Override
    public void Garsadex_a() {
        Object singleton = singleton();
        if (singleton != null) {
            Singleton.mInstance.set(singleton, Garsadex_e());
        }
    }

    @Override
    public boolean Garsadex_b() {
        Object singleton = singleton();
        return singleton != null && Garsadex_e() != null && Singleton.mInstance.get(singleton) == Garsadex_e();
    }
}
