// Stand-in for the SDK's mirror of android.view.ViewRootImpl's window session (Android 4.0 and older).
package com.garsadex.sdk.sandbox.base.mirror;

import android.os.Looper;

import com.garsadex.sdk.sandbox.base.reflect.MethodParams;
import com.garsadex.sdk.sandbox.base.reflect.RefClass;
import com.garsadex.sdk.sandbox.base.reflect.RefStaticMethod;
import com.garsadex.sdk.sandbox.base.reflect.RefStaticObject;

public class ViewRootImpl {

    public static Class<?> TYPE = RefClass.load(ViewRootImpl.class, "android.view.ViewRootImpl");

    @MethodParams({Looper.class})
    public static RefStaticMethod<Object> getWindowSession;

    public static RefStaticObject<Object> sWindowSession;
}
