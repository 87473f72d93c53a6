// Stand-in for the SDK's mirror of a static int constant, reached through reflection.
package com.garsadex.sdk.sandbox.base.reflect;

import java.lang.reflect.Field;

public class RefStaticInt {

    private final Field field;

    public RefStaticInt(Class<?> cls, Field mirrorField) throws NoSuchFieldException {
        field = RefStaticObject.findField(cls, mirrorField.getName());
    }

    public int get() {
        try {
            return field.getInt(null);
        } catch (IllegalAccessException e) {
            return 0;
        }
    }
}
