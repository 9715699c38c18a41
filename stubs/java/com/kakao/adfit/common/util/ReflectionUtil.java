// Stand-in for the AdFit SDK's ReflectionUtil: finds and calls methods by reflection.
package com.kakao.adfit.common.util;

import java.lang.reflect.Method;

public class ReflectionUtil {
    public static Method getMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public static Object invoke(Object target, Method method, Object... args) throws Exception {
        return method.invoke(target, args);
    }
}
