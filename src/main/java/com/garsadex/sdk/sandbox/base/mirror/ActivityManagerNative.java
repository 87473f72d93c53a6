package com.garsadex.sdk.sandbox.base.mirror;

import android.os.IInterface;

import com.garsadex.sdk.sandbox.base.reflect.RefClass;
import com.garsadex.sdk.sandbox.base.reflect.RefStaticInt;
import com.garsadex.sdk.sandbox.base.reflect.RefStaticMethod;
import com.garsadex.sdk.sandbox.base.reflect.RefStaticObject;

public class ActivityManagerNative {

    /**
     * TYPE is loaded from android.app.ActivityManagerNative. Nothing in this class assigns the
     * other mirror fields.
     */
    public static Class<?> TYPE = RefClass.load(ActivityManagerNative.class, "android.app.ActivityManagerNative");

    public static RefStaticMethod<Object> getDefault;

    public static RefStaticObject<Object> gDefault;

    /**
     * These members live on android.app.ActivityManager rather than ActivityManagerNative, so they
     * are grouped under a separate TYPE loaded from that class.
     */
    public static class Oreo {
        public static Class<?> TYPE = RefClass.load(Oreo.class, "android.app.ActivityManager");
        public static RefStaticObject<Object> IActivityManagerSingleton;
        public static RefStaticInt INTENT_SENDER_ACTIVITY;
        public static RefStaticMethod<IInterface> getService;
    }
}
