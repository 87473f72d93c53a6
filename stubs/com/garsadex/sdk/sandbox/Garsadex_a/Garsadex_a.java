// Stand-in for the SDK's hook stub base: wraps a system object in a proxy that runs the registered method hooks.
package com.garsadex.sdk.sandbox.Garsadex_a;

import android.os.IBinder;
import android.os.IInterface;

import com.garsadex.sdk.sandbox.base.mirror.ServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Garsadex_a implements InvocationHandler {

    private final Object mOrigin;
    private final Object mProxy;
    private IBinder mProxyBinder;
    private final Map<String, com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a> mHooks = new ConcurrentHashMap<>();

    protected Garsadex_a(Object origin) {
        mOrigin = origin;
        mProxy = origin == null ? null : newProxy(origin, this);
    }

    private static Object newProxy(Object origin, InvocationHandler handler) {
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        for (Class<?> c = origin.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                interfaces.add(i);
            }
        }
        return Proxy.newProxyInstance(origin.getClass().getClassLoader(), interfaces.toArray(new Class<?>[0]), handler);
    }

    /** Puts the proxy in place of the original. */
    public abstract void Garsadex_a();

    /** Whether the proxy is the object the system hands out now. */
    public abstract boolean Garsadex_b();

    /** Puts the proxy binder into the ServiceManager cache under serviceName. */
    public void Garsadex_c(String serviceName) {
        IBinder binder = Garsadex_g();
        Map<String, IBinder> cache = ServiceManager.sCache == null ? null : ServiceManager.sCache.get();
        if (binder != null && cache != null) {
            cache.put(serviceName, binder);
        }
    }

    /** The proxy interface (null when there was no original). */
    public Object Garsadex_e() {
        return mProxy;
    }

    /** A binder that gives the proxy interface to queryLocalInterface and forwards the rest to the original binder. */
    public synchronized IBinder Garsadex_g() {
        if (mProxyBinder == null && mOrigin instanceof IInterface && ((IInterface) mOrigin).asBinder() != null) {
            final IBinder base = ((IInterface) mOrigin).asBinder();
            mProxyBinder = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[]{IBinder.class},
                    (proxy, method, args) -> {
                        if ("queryLocalInterface".equals(method.getName())) {
                            return mProxy;
                        }
                        return new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {
                            @Override
                            public String Garsadex_a() {
                                return method.getName();
                            }
                        }.Garsadex_b(base, method, args);
                    });
        }
        return mProxyBinder;
    }

    /** Registers a method hook under its name; a later hook of the same name replaces it. */
    public void Garsadex_a(com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a hook) {
        mHooks.put(hook.Garsadex_a(), hook);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a hook = mHooks.get(method.getName());
        if (hook == null || !hook.Garsadex_b()) {
            hook = mHooks.get("hook_all");
        }
        if (hook != null && hook.Garsadex_b()) {
            return hook.Garsadex_b(mOrigin, method, args == null ? new Object[0] : args);
        }
        if ("asBinder".equals(method.getName()) && Garsadex_g() != null) {
            return Garsadex_g();
        }
        try {
            return method.invoke(mOrigin, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() != null ? e.getCause() : e;
        }
    }
}
