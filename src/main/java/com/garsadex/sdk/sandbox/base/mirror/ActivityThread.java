package com.garsadex.sdk.sandbox.base.mirror;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;

import com.garsadex.sdk.sandbox.base.reflect.RefClass;
import com.garsadex.sdk.sandbox.base.reflect.RefObject;
import com.garsadex.sdk.sandbox.base.reflect.RefStaticInt;
import com.garsadex.sdk.sandbox.base.reflect.RefStaticMethod;
import com.garsadex.sdk.sandbox.base.reflect.RefStaticObject;

import java.util.List;
import java.util.Map;

public class ActivityThread {

    public static Class<?> TYPE = RefClass.load(ActivityThread.class, "android.app.ActivityThread");

    public static RefStaticMethod<Application> currentApplication;

    public static RefStaticObject<IInterface> sPackageManager;

    public static RefObject<Map> mProviderMap;

    public static RefObject<Object> mInstrumentation;

    public static RefObject<android.os.Handler> mH;

    public static RefObject<Application> mInitialApplication;

    /**
     * A static method called without a receiver. Stubs use its result as the receiver for the
     * RefObject fields here, such as mOplusActivityThreadExt.
     */
    public static RefStaticMethod<Object> currentActivityThread;

    /**
     * Callers test this mirror for null before use, and they treat a missing value as a reason to
     * skip hooking.
     */
    public static RefObject<Object> mOplusActivityThreadExt;

    /**
     * Nested classes are named with '$', the binary form that class loading needs for inner
     * classes.
     */
    public static class H {
        public static Class<?> TYPE = RefClass.load(H.class, "android.app.ActivityThread$H");

        public static RefStaticInt LAUNCH_ACTIVITY;
        public static RefStaticInt CREATE_SERVICE;
        public static RefStaticInt RECEIVER;
        public static RefStaticInt NEW_INTENT;
        public static RefStaticInt SCHEDULE_CRASH;
    }

    public static class NewIntentData {
        public static Class<?> TYPE = RefClass.load(NewIntentData.class, "android.app.ActivityThread$NewIntentData");

        public static RefObject<List<Intent>> intents;
    }

    public static class ActivityClientRecord {
        public static Class<?> TYPE = RefClass.load(ActivityClientRecord.class, "android.app.ActivityThread$ActivityClientRecord");

        public static RefObject<IBinder> token;
        public static RefObject<Intent> intent;
        public static RefObject<String> referrer;
    }
}
