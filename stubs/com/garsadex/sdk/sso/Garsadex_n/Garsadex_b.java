// Stand-in for the SDK's proxy call helper: calls the original object and rethrows what the call itself threw.
package com.garsadex.sdk.sso.Garsadex_n;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Garsadex_b {

    private Garsadex_b() {
    }

    public static Object Garsadex_a(Object target, Method method, Object[] args) throws Throwable {
        try {
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
