/*
 * Packs a hooked call's method, receiver, result and arguments so it can run later as a Callable.
 * call hands them to MethodHooks.dispatchHookedCall and returns whatever that returns.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

// One hooked call, handed to the callbacks registered for its method.
class HookInvocation implements Callable<Object> {
    final Method method;
    final Object host;
    final Object result;
    final Object[] args;

    HookInvocation(Method method, Object host, Object result, Object[] args) {
        this.method = method;
        this.host = host;
        this.result = result;
        this.args = args;
    }

    @Override
    public Object call() {
        // The argument order differs from the field order: receiver first, then method, result and
        // arguments.
        return MethodHooks.dispatchHookedCall(host, method, result, args);
    }
}
