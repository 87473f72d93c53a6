// Stand-in for the SDK's mirror of android.content.IClipboard's binder stub.
package com.garsadex.sdk.sandbox.base.mirror.clip;

import android.os.IInterface;

import com.garsadex.sdk.sandbox.base.reflect.RefClass;
import com.garsadex.sdk.sandbox.base.reflect.RefStaticMethod;

public class IClipboard {

    public static class Stub {
        public static Class<?> TYPE = RefClass.load(Stub.class, "android.content.IClipboard$Stub");
        public static RefStaticMethod<IInterface> asInterface;
    }
}
