// Stand-in for the SDK's mirror of android.util.Singleton.
package com.garsadex.sdk.sandbox.base.mirror;

import com.garsadex.sdk.sandbox.base.reflect.RefClass;
import com.garsadex.sdk.sandbox.base.reflect.RefObject;

public class Singleton {

    public static Class<?> TYPE = RefClass.load(Singleton.class, "android.util.Singleton");

    public static RefObject<Object> mInstance;
}
