// Stand-in for the SDK's mirror of android.app.ContentProviderHolder.
package com.garsadex.sdk.sandbox.base.mirror;

import com.garsadex.sdk.sandbox.base.reflect.RefClass;
import com.garsadex.sdk.sandbox.base.reflect.RefObject;

public class ContentProviderHolder {

    public static Class<?> TYPE = RefClass.load(ContentProviderHolder.class, "android.app.ContentProviderHolder");

    public static RefObject<Object> provider;
}
