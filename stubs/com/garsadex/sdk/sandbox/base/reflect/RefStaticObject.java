// Stand-in for the SDK's mirror of a static field, reached through reflection.
package com.garsadex.sdk.sandbox.base.reflect;

import java.lang.reflect.Field;

public class RefStaticObject<T> {

    private final Field field;

    public RefStaticObject(Class<?> cls, Field mirrorField) throws NoSuchFieldException {
        field = findField(cls, mirrorField.getName());
    }

    static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(cls.getName() + "." + name);
    }

    @SuppressWarnings("unchecked")
    public T get() {
        try {
            return (T) field.get(null);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    public void set(T value) {
        try {
            field.set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
