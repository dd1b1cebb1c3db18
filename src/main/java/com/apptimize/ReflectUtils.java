/*
 * Walks class hierarchies by reflection: one helper matches a view's class by name, the other
 * finds a declared method.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

// Reflection helpers.
class ReflectUtils {

    // Is the view an instance of the class with the given name (by name, so that the class need not be present)?
    static boolean viewMatches(View view, String className) {
        // Only superclasses are checked, not interfaces, so the name of an interface the view
        // implements never matches.
        for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    // A method declared by the class or one of its superclasses, made accessible.
    static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // getDeclaredMethod finds non-public methods but needs exact parameter types; the nearest
        // declaration to type wins, so an override hides the superclass method.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        // The exception message carries only the method name.
        throw new NoSuchMethodException(name);
    }
}
