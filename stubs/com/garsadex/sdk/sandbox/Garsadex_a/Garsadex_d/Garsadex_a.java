// Stand-in for the SDK's per-method hook: named by Garsadex_a(), switched by Garsadex_b(), and by default calling the original.
package com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class Garsadex_a {

    /** The name of the hooked method; "hook_all" hooks every method of the stub. */
    public abstract String Garsadex_a();

    /** Whether the hook runs; otherwise the call goes straight to the original. */
    public boolean Garsadex_b() {
        return true;
    }

    /** Calls the original object; what it throws reaches the caller unwrapped. */
    public Object Garsadex_b(Object receiver, Method method, Object... args) {
        try {
            return method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            throw Garsadex_a.<RuntimeException>rethrow(e.getCause() != null ? e.getCause() : e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(Throwable t) throws E {
        throw (E) t;
    }
}
