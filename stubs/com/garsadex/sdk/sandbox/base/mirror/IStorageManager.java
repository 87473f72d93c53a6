// Stand-in for the SDK's mirrors of the storage service's binder stubs (IMountService before 8.0).
package com.garsadex.sdk.sandbox.base.mirror;

import android.os.IInterface;

import com.garsadex.sdk.sandbox.base.reflect.RefClass;
import com.garsadex.sdk.sandbox.base.reflect.RefStaticMethod;

public class IStorageManager {

    public static class V26 {
        public static Class<?> TYPE = RefClass.load(V26.class, "android.os.storage.IMountService$Stub");
        public static RefStaticMethod<IInterface> asInterface;
    }

    public static class V28 {
        public static Class<?> TYPE = RefClass.load(V28.class, "android.os.storage.IStorageManager$Stub");
        public static RefStaticMethod<IInterface> asInterface;
    }
}
