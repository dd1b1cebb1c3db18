/*
 * Runs after a hooked setter has run: it looks up the ExperimentState for the target object
 * through the CallbackHandler and reports which property and method changed.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Hook callback on a property's setter: tells the view's tracker that the app changed the value.
class MethodInvocationHandler extends HookCallback {
    private final CallbackHandler handler;
    private final ViewProperty<?, ?, ?> property;
    private final Method method;

    MethodInvocationHandler(CallbackHandler handler, ViewProperty<?, ?, ?> property, Method method) {
        this.handler = handler;
        this.property = property;
        this.method = method;
    }

    @Override
    void onInvoke(Method invoked, Object target, Object[] args, Object result) {
        ExperimentState state = handler.findState(target);
        // Targets with no state are ignored; the invoked method and its arguments are not passed
        // on, only the property and method given at construction.
        if (state != null) {
            state.onValueChanged(property, method);
        }
    }
}
