// Stand-in for the SDK's reflection helper: calls a named method of a named class, null when it can't.
package com.garsadex.sdk.sso.Garsadex_k;

import com.garsadex.sdk.utils.SFLogN;

import java.lang.reflect.Method;

public final class Garsadex_a {

    public static final Class[] Garsadex_a = new Class[0];

    private Garsadex_a() {
    }

    public static Object Garsadex_a(String className, String methodName, Class[] types, Object receiver,
            Object[] args) {
        try {
            Method method = Class.forName(className).getDeclaredMethod(methodName, types);
            method.setAccessible(true);
            return method.invoke(receiver, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            SFLogN.error("SSO-Reflect", "invoke " + className + "." + methodName + " failed", e);
            return null;
        }
    }
}
