// Stand-in for the SDK's mirror of android.view.accessibility.AccessibilityManager.
package com.garsadex.sdk.sandbox.base.mirror;

import com.garsadex.sdk.sandbox.base.reflect.RefClass;
import com.garsadex.sdk.sandbox.base.reflect.RefObject;

public class AccessibilityManager {

    public static Class<?> TYPE = RefClass.load(AccessibilityManager.class, "android.view.accessibility.AccessibilityManager");

    public static RefObject<Boolean> mIsHighTextContrastEnabled;
}
