// Stand-in for the SDK's mirrors of the clipboard managers (the platform's and Samsung's).
package com.garsadex.sdk.sandbox.base.mirror.clip;

import android.os.IInterface;

import com.garsadex.sdk.sandbox.base.reflect.RefClass;
import com.garsadex.sdk.sandbox.base.reflect.RefObject;
import com.garsadex.sdk.sandbox.base.reflect.RefStaticMethod;
import com.garsadex.sdk.sandbox.base.reflect.RefStaticObject;

public class ClipboardManager {

    public static class ClipboardManagerDefault {
        public static Class<?> TYPE = RefClass.load(ClipboardManagerDefault.class, "android.content.ClipboardManager");
        public static RefStaticMethod<IInterface> getService;
        public static RefObject<IInterface> mService;
        public static RefStaticObject<IInterface> sService;
    }

    public static class SamsungSemClipboardManager {
        public static Class<?> TYPE = RefClass.load(SamsungSemClipboardManager.class, "com.samsung.android.content.clipboard.SemClipboardManager");
        public static RefStaticMethod<IInterface> getService;
        public static RefStaticObject<IInterface> sService;
    }

    public static class SamsungClipboardManager {
        public static Class<?> TYPE = RefClass.load(SamsungClipboardManager.class, "android.sec.clipboard.ClipboardExManager");
        public static RefStaticMethod<IInterface> getServiceEx;
        public static RefStaticObject<IInterface> sServiceEx;
    }

    public static class SamsungClipboardExManager {
        public static Class<?> TYPE = RefClass.load(SamsungClipboardExManager.class, "com.samsung.android.content.clipboard.ClipboardExManager");
        public static RefStaticObject<IInterface> sService;
    }
}
