/*
 * call posts a RemoteCallTask to the worker ThreadGuard, which later invokes run. run scans the
 * parallel names and methods lists, picks the first entry whose name matches and whose parameter
 * types fit the arguments, and invokes it reflectively on owner. The target's unchecked exceptions
 * are rethrown unwrapped, and checked ones are wrapped in IllegalStateException. When nothing
 * matches, run logs a warning and returns null.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

// Runs its owner's registered methods by name on the worker thread. A call runs the first method
// registered under the name whose parameter types accept the arguments.
class RemoteSource {
    static final String TAG = RemoteSource.class.getSimpleName();

    final Object owner;
    final ThreadGuard worker;
    private final List<String> names;
    private final List<Method> methods;

    RemoteSource(Object owner, List<String> names, List<Method> methods, ThreadGuard worker) {
        this.owner = owner;
        this.names = names;
        this.methods = methods;
        this.worker = worker;
    }

    void call(String name, Object... args) {
        worker.post(new RemoteCallTask(this, name, args));
    }

    // Runs the matching method on the calling thread.
    Object run(String name, Object[] args) {
        // A null args array is treated as no arguments, so it matches only parameterless methods.
        Object[] values = args != null ? args : new Object[0];
        for (int i = 0; i < methods.size(); i++) {
            Method method = methods.get(i);
            // Names and methods are index-aligned, so entries sharing a name act as overloads
            // tried in registration order.
            if (names.get(i).equals(name) && accepts(method.getParameterTypes(), values)) {
                try {
                    return method.invoke(owner, values);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new IllegalStateException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        ApptimizeLogger.warning(TAG, name);
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = box(types[i]);
            // A null argument fits any reference parameter but no primitive one, so null for an
            // int parameter fails. Non-null values are checked against the boxed type, so an
            // Integer fits an int parameter.
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        // After the seven checks above, char is the only primitive parameter type left, hence
        // Character.
        return Character.class;
    }
}
