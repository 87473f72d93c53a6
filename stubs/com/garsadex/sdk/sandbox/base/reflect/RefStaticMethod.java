// Stand-in for the SDK's mirror of a static method: found by @MethodParams, else by name (no-argument form first).
package com.garsadex.sdk.sandbox.base.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RefStaticMethod<T> {

    private final Method method;

    public RefStaticMethod(Class<?> cls, Field mirrorField) throws NoSuchMethodException {
        String name = mirrorField.getName();
        Method found = null;
        if (mirrorField.isAnnotationPresent(MethodParams.class)) {
            found = cls.getDeclaredMethod(name, mirrorField.getAnnotation(MethodParams.class).value());
        } else {
            for (Method m : cls.getDeclaredMethods()) {
                if (m.getName().equals(name) && (found == null || m.getParameterTypes().length == 0)) {
                    found = m;
                }
            }
        }
        if (found == null) {
            throw new NoSuchMethodException(cls.getName() + "." + name);
        }
        found.setAccessible(true);
        method = found;
    }

    /** Like RefMethod.call: a failure of the lookup target is printed and gives null. */
    @SuppressWarnings("unchecked")
    public T call(Object... args) {
        try {
            return (T) method.invoke(null, args);
        } catch (InvocationTargetException e) {
            (e.getCause() != null ? e.getCause() : e).printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
