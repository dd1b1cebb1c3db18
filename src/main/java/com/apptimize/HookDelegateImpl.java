/*
 * Calls public static methods of the loaded hook class by reflection. Every call goes through
 * call, which turns any failure into an error report with the stack trace and a null result. So
 * the boolean operations return true only when the hook method actually returned Boolean.TRUE; a
 * failure, a null or any other value gives false.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;

// Drives the hook class loaded from the native payload through its static methods.
class HookDelegateImpl implements HookDelegate {
    final Class<?> hookClass;
    final HostContext hostContext;

    HookDelegateImpl(Class<?> hookClass, HostContext hostContext) {
        this.hookClass = hookClass;
        this.hostContext = hostContext;
    }

    // Calls a static method of the hook class; a failure is reported and gives null.
    Object call(String name, Class<?>[] types, Object... args) {
        try {
            // Lookup uses the exact parameter types, primitives included; invoke boxes and unboxes
            // the arguments, and null as the target works because the methods are static.
            return hookClass.getMethod(name, types).invoke(null, args);
        } catch (Exception e) {
            // A failure inside the hook method arrives as InvocationTargetException, so the trace
            // shows the wrapped exception as its cause.
            hostContext.getErrorReporter().error("", "", AppUtils.stackTraceToString(e));
            return null;
        }
    }

    @Override
    public boolean install(Context context, boolean safe) {
        // The boolean is autoboxed in the varargs array and matched to the boolean.class
        // parameter.
        return Boolean.TRUE.equals(call("", new Class<?>[]{Context.class, boolean.class}, context, safe));
    }

    @Override
    public void hook(Method method, int argumentCount, boolean flag) {
        call("", new Class<?>[]{Method.class, int.class, boolean.class}, method, argumentCount, flag);
    }

    @Override
    public void unhook(Method method) {
        call("", new Class<?>[]{Method.class}, method);
    }

    @Override
    public void release() {
        call("", new Class<?>[0]);
    }

    @Override
    public boolean activate() {
        return Boolean.TRUE.equals(call("", new Class<?>[0]));
    }

    @Override
    public boolean acquire() {
        return Boolean.TRUE.equals(call("", new Class<?>[0]));
    }
}
