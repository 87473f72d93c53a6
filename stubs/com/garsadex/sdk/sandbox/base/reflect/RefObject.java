// Stand-in for the SDK's mirror of an instance field, reached through reflection.
package com.garsadex.sdk.sandbox.base.reflect;

import java.lang.reflect.Field;

public class RefObject<T> {

    private final Field field;

    public RefObject(Class<?> cls, Field mirrorField) throws NoSuchFieldException {
        field = RefStaticObject.findField(cls, mirrorField.getName());
    }

    @SuppressWarnings("unchecked")
    public T get(Object object) {
        try {
            return (T) field.get(object);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    public void set(Object object, T value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
