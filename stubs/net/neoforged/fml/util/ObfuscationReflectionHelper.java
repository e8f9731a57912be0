// Stand-in for net.neoforged.fml.util.ObfuscationReflectionHelper (NeoForge FML), not shipped: finds a declared method and makes it accessible.
package net.neoforged.fml.util;

import java.lang.reflect.Method;

public class ObfuscationReflectionHelper {
    public static Method findMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        try {
            Method m = clazz.getDeclaredMethod(methodName, parameterTypes);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Unable to find method " + methodName + " on " + clazz.getName(), e);
        }
    }
}
