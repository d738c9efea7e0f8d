package com.tencent.tmselfupdatesdk.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets a patch, which has its own copies of the listener interfaces, call the game's listeners:
 * the proxy implements the same-named interfaces of the patch's class loader and forwards each
 * call to the same method of the game's listener.
 */
public class ListenerProxyFactory {
    /**
     * null for a null listener.
     */
    public static Object createProxy(ClassLoader loader, final Object listener) throws ClassNotFoundException {
        if (listener == null) {
            return null;
        }
        final List<Class<?>> hostTypes = new ArrayList<>();
        for (Class<?> c = listener.getClass(); c != null; c = c.getSuperclass()) {
            Collections.addAll(hostTypes, c.getInterfaces());
        }
        Class<?>[] patchTypes = new Class<?>[hostTypes.size()];
        for (int i = 0; i < patchTypes.length; i++) {
            patchTypes[i] = loader.loadClass(hostTypes.get(i).getName());
        }
        return Proxy.newProxyInstance(loader, patchTypes, (proxy, method, args) -> {
            if (method.getName().equals("equals") && method.getDeclaringClass() == Object.class) {
                return proxy == args[0];
            }
            try {
                return hostMethod(hostTypes, method).invoke(listener, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    /**
     * The game-side twin of a patch-side method: same declaring type name, name and parameters
     * (the parameters are framework types, shared by both loaders).
     */
    private static Method hostMethod(List<Class<?>> hostTypes, Method method) throws NoSuchMethodException {
        String typeName = method.getDeclaringClass().getName();
        for (Class<?> type : hostTypes) {
            if (type.getName().equals(typeName)) {
                return type.getMethod(method.getName(), method.getParameterTypes());
            }
        }
        // hashCode, toString
        return Object.class.getMethod(method.getName(), method.getParameterTypes());
    }
}
