/*
 * Holds static reflection helpers: one reads a declared field of a class loaded by name, even a
 * private one, and one tests whether a class or any of its superclasses implements an interface,
 * directly or through superinterfaces.
 */
package com.zendanix.messaging.util;

import java.lang.reflect.Field;

/***
 * ReflectionUtil.
 *
 */

public class ReflectionUtil
{
    /**
     * Looks only at fields declared by the named class itself, not inherited ones. The cast is
     * unchecked, so a type mismatch appears as a ClassCastException where the caller assigns the
     * result; instance may be null for a static field.
     */
    public static <T> T getFieldValue(String classname, final String fieldName, Object instance)
            throws IllegalAccessException, ClassNotFoundException, NoSuchFieldException
    {
        // Get a classs object
        Class<?> clazz = Class.forName(classname);

        // Obtain the declared field and make it accessible
        Field f = clazz.getDeclaredField(fieldName);
        f.setAccessible(true);

        // Return the value as the type of the obtainer
        return (T) f.get(instance);
    }

    public static boolean isImplementing(Class cls, Class interfaceObj)
    {
        Class cur = cls;
        // Climbs the superclass chain and stops at Object, which implements no interfaces.
        while (cur != null && !cur.equals(Object.class))
        {
            Class[] interfaces = cur.getInterfaces();
            for (Class i : interfaces)
            {
                if (i.equals(interfaceObj))
                {
                    return true;
                }
                else
                {
                    // Recursion covers interfaces inherited through other interfaces.
                    if (isImplementing(i, interfaceObj))
                    {
                        return true;
                    }
                }
            }
            cur = cur.getSuperclass();
        }
        return false;
    }
}
