package com.garsadex.sdk.sandbox.base.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RefMethod<T> {

    private Method method;

    public RefMethod(Class<?> clazz, Field field) throws NoSuchMethodException {
        if (field.isAnnotationPresent(MethodParams.class)) {
            Class<?>[] paramTypes = field.getAnnotation(MethodParams.class).value();
            method = clazz.getDeclaredMethod(field.getName(), paramTypes);
            method.setAccessible(true);
        } else {//look for the method with no params
            for (Method m : clazz.getDeclaredMethods()) {
                if (m.getName().equals(field.getName())
                        && m.getParameterTypes().length == 0) {
                    method = m;
                    method.setAccessible(true);
                    return;
                }
            }
        }
    }

    /**
     * Same lookup, keyed by an explicit name. A null paramTypes selects the no-arg search.
     */
    public RefMethod(Class<?> clazz, Class<?>[] paramTypes, String name) throws NoSuchMethodException {
        if (paramTypes != null) {
            method = clazz.getDeclaredMethod(name, paramTypes);
            method.setAccessible(true);
        } else {//look for the method with no params
            for (Method m : clazz.getDeclaredMethods()) {
                if (m.getName().equals(name)
                        && m.getParameterTypes().length == 0) {
                    method = m;
                    method.setAccessible(true);
                    return;
                }
            }
        }
    }

    /**
     * Swallows every failure and returns null. When the target threw, it prints the target's own
     * exception. A null result therefore cannot be told apart from a method that returned null or
     * from an unresolved method.
     */
    public T call(Object receiver, Object... args) {
        try {
            return (T) method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() != null) {
                e.getCause().printStackTrace();
            } else {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unwraps InvocationTargetException so callers see what the target threw. Access and argument
     * errors propagate unchanged.
     */
    public T callWithException(Object receiver, Object... args) throws Throwable {
        try {
            return (T) method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() != null) {
                throw e.getCause();
            } else {
                throw e;
            }
        }
    }

    public Method getMethod() {
        return method;
    }

    public boolean isExist() {
        return method != null;
    }

    public Class<?>[] paramList() {
        if (method != null) {
            return method.getParameterTypes();
        }
        return null;
    }
}
