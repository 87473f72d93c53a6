// Stand-in for the SDK's mirror loader: fills a mirror class's static Ref* fields from the class it mirrors.
package com.garsadex.sdk.sandbox.base.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class RefClass {

    private static final Map<Class<?>, Constructor<?>> REF_TYPES = new HashMap<>();

    static {
        try {
            REF_TYPES.put(RefObject.class, RefObject.class.getConstructor(Class.class, Field.class));
            REF_TYPES.put(RefStaticObject.class, RefStaticObject.class.getConstructor(Class.class, Field.class));
            REF_TYPES.put(RefStaticInt.class, RefStaticInt.class.getConstructor(Class.class, Field.class));
            REF_TYPES.put(RefStaticMethod.class, RefStaticMethod.class.getConstructor(Class.class, Field.class));
            REF_TYPES.put(RefMethod.class, RefMethod.class.getConstructor(Class.class, Field.class));
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private RefClass() {
    }

    /**
     * Loads className and assigns each static Ref* field of mirror whose member exists there; a member
     * that is missing leaves its field null. Returns null when the class itself is missing.
     */
    public static Class<?> load(Class<?> mirror, String className) {
        Class<?> target;
        try {
            target = Class.forName(className, false, RefClass.class.getClassLoader());
        } catch (Throwable e) {
            return null;
        }
        for (Field field : mirror.getDeclaredFields()) {
            Constructor<?> ctor = REF_TYPES.get(field.getType());
            if (ctor == null || !Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object ref = ctor.newInstance(target, field);
                if (!(ref instanceof RefMethod) || ((RefMethod<?>) ref).isExist()) {
                    field.set(null, ref);
                }
            } catch (Throwable e) {
                // the mirrored member is absent on this system: the field stays null
            }
        }
        return target;
    }
}
