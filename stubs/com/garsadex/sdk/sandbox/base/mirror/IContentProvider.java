// Stand-in for the SDK's mirror of android.content.IContentProvider.
package com.garsadex.sdk.sandbox.base.mirror;

import com.garsadex.sdk.sandbox.base.reflect.RefClass;

public class IContentProvider {

    public static Class<?> TYPE = RefClass.load(IContentProvider.class, "android.content.IContentProvider");
}
