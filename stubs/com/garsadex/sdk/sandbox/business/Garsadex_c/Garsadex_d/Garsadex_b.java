// Stand-in for the SDK's documents-provider guard: while file isolation is on, documents cannot be deleted or moved out.
package com.garsadex.sdk.sandbox.business.Garsadex_c.Garsadex_d;

import android.os.Bundle;
import android.provider.DocumentsContract;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Garsadex_b implements InvocationHandler {

    private final String mAuthority;
    private final Object mReal;

    public Garsadex_b(String authority, Object realProvider) {
        mAuthority = authority;
        mReal = realProvider;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if ("call".equals(method.getName()) && args != null) {
            for (Object arg : args) {
                if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(arg) || DocumentsContract.METHOD_MOVE_DOCUMENT.equals(arg)) {
                    com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("DocumentsGuard", "blocked " + arg + " on " + mAuthority);
                    return Bundle.EMPTY;
                }
            }
        }
        try {
            return method.invoke(mReal, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() != null ? e.getCause() : e;
        }
    }
}
