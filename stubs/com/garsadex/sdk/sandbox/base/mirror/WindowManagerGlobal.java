// Stand-in for the SDK's mirrors of android.view.WindowManagerGlobal's window session (4.2 form and 6.0+ form).
package com.garsadex.sdk.sandbox.base.mirror;

import android.os.Looper;

import com.garsadex.sdk.sandbox.base.reflect.MethodParams;
import com.garsadex.sdk.sandbox.base.reflect.RefClass;
import com.garsadex.sdk.sandbox.base.reflect.RefStaticMethod;
import com.garsadex.sdk.sandbox.base.reflect.RefStaticObject;

public class WindowManagerGlobal {

    public static class V17 {
        public static Class<?> TYPE = RefClass.load(V17.class, "android.view.WindowManagerGlobal");
        @MethodParams({Looper.class})
        public static RefStaticMethod<Object> getWindowSession;
        public static RefStaticObject<Object> sWindowSession;
    }

    public static class V23 {
        public static Class<?> TYPE = RefClass.load(V23.class, "android.view.WindowManagerGlobal");
        @MethodParams({})
        public static RefStaticMethod<Object> getWindowSession;
        public static RefStaticObject<Object> sWindowSession;
    }
}
