// Stand-in for the SDK's reflection helper: field lookup through the class hierarchy and static method calls.
package com.garsadex.sdk.sandbox.common.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ReflectHelper {

    private ReflectHelper() {
    }

    /** The accessible field of that name on the object's class or a superclass. */
    public static Field findField(Object instance, String name) throws NoSuchFieldException {
        for (Class<?> type = instance.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name + " in " + instance.getClass());
    }

    /** Calls a static method by class and method name; null when it cannot be called. */
    public static Object invokeStaticMethod(String className, String methodName, Class<?>[] types, Object... args) {
        try {
            Method method = Class.forName(className).getDeclaredMethod(methodName, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
