package com.pririrex.libs.commons.utils;

import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
public class Reflection {

    /**
     * Calls a method that the class declares, whatever its access.
     *
     * @throws RuntimeException wrapping what the lookup or the call threw
     */
    public static Object callDeclaredMethod(String methodName, Class<?> declaringClass, Object receiver,
                                            Class<?>[] parameterTypes, Object... args) {
        try {
            Method method = declaringClass.getDeclaredMethod(methodName, parameterTypes);
            // Lets private and protected methods be called; getDeclaredMethod finds no inherited
            // methods.
            method.setAccessible(true);
            return method.invoke(receiver, args);
        } catch (Exception e) {
            // An exception thrown by the method itself arrives here wrapped in
            // InvocationTargetException.
            throw new RuntimeException(e);
        }
    }
}
