// Stand-in for the SDK's mirror of android.os.ServiceManager (lookup and its binder cache).
package com.garsadex.sdk.sandbox.base.mirror;

import android.os.IBinder;

import com.garsadex.sdk.sandbox.base.reflect.RefClass;
import com.garsadex.sdk.sandbox.base.reflect.RefStaticMethod;
import com.garsadex.sdk.sandbox.base.reflect.RefStaticObject;

import java.util.Map;

public class ServiceManager {

    public static Class<?> TYPE = RefClass.load(ServiceManager.class, "android.os.ServiceManager");

    public static RefStaticMethod<IBinder> getService;

    public static RefStaticObject<Map<String, IBinder>> sCache;
}
