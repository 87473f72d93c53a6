// Stand-in for the SDK's provider redirect: calls go to the secure provider (URIs moved to its authority) when there is one.
package com.garsadex.sdk.sandbox.business.Garsadex_c.Garsadex_d;

import android.net.Uri;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Garsadex_a implements InvocationHandler {

    /** URI prefixes of the system providers, and at the same index those of their secure providers. */
    public static String[] Garsadex_a_3 = {"content://media/", "content://downloads/"};
    public static String[] Garsadex_b_3 = {"content://com.garsadex.emm.providers.media/", "content://garsadex_downloads/"};

    private final String mAuthority;
    private final Object mReal;
    private final Object mRedirect;

    public Garsadex_a(String authority, Object realProvider, Object redirectProvider) {
        mAuthority = authority;
        mReal = realProvider;
        mRedirect = redirectProvider;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object target = mReal;
        if (mRedirect != null && args != null) {
            target = mRedirect;
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Uri) {
                    args[i] = redirect((Uri) args[i]);
                }
            }
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() != null ? e.getCause() : e;
        }
    }

    private static Uri redirect(Uri uri) {
        String text = uri.toString();
        for (int i = 0; i < Garsadex_a_3.length; i++) {
            if (text.startsWith(Garsadex_a_3[i])) {
                return Uri.parse(Garsadex_b_3[i] + text.substring(Garsadex_a_3[i].length()));
            }
        }
        return uri;
    }

    @Override
    public String toString() {
        return "ProviderRedirect{" + mAuthority + '}';
    }
}
