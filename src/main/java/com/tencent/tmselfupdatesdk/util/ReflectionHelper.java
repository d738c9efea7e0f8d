package com.tencent.tmselfupdatesdk.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

/**
 * Chained reflective calls: on(a Class) calls its static methods, on(an object) that object's
 * methods; each call wraps its result for the next one, get() unwraps it. A method is found by
 * name and arguments, a boxed argument fitting a primitive parameter.
 */
public class ReflectionHelper {
    private final Class<?> mType;
    private final Object mObject;

    private ReflectionHelper(Class<?> type, Object object) {
        mType = type;
        mObject = object;
    }

    public static ReflectionHelper on(Object target) {
        if (target instanceof Class) {
            return new ReflectionHelper((Class<?>) target, null);
        }
        return new ReflectionHelper(target == null ? null : target.getClass(), target);
    }

    public ReflectionHelper invoke(String name) throws Exception {
        return call(name);
    }

    public ReflectionHelper call(String name, Object... args) throws Exception {
        for (Method method : mType.getMethods()) {
            if (method.getName().equals(name) && fits(method.getParameterTypes(), args)) {
                return on(method.invoke(mObject, args));
            }
        }
        throw new NoSuchMethodException(mType.getName() + "." + name);
    }

    public Object get() {
        return mObject;
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !boxed(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> boxed(Class<?> type) {
        // the default value of a primitive array element comes out boxed
        return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0).getClass() : type;
    }
}
