// Stand-in for the SDK's mirror of the Honor/Huawei package manager (absent elsewhere: fields stay null).
package com.garsadex.sdk.sandbox.base.mirror;

import android.os.IInterface;

import com.garsadex.sdk.sandbox.base.reflect.RefClass;
import com.garsadex.sdk.sandbox.base.reflect.RefStaticMethod;
import com.garsadex.sdk.sandbox.base.reflect.RefStaticObject;

public class HwPackageManager {

    public static Class<?> TYPE = RefClass.load(HwPackageManager.class, "android.content.pm.HwPackageManager");

    public static RefStaticMethod<IInterface> getService;

    public static RefStaticObject<Object> PACKAGE_MANAGER_SINGLETON;
}
