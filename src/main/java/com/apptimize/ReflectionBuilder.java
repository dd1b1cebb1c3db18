/*
 * Collects name and method pairs in order, then build makes an EventLogger from them with the
 * worker. For a SyncedComponent owner, build also registers the logger once in the SdkState.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

// Binds an owner's methods under names, in the order given, and makes its EventLogger; the logger of a
// component kept in step across processes is registered with SdkState under the owner's class name.
class ReflectionBuilder {
    private final Object owner;
    private final List<String> names = new ArrayList<String>();
    private final List<Method> methods = new ArrayList<Method>();

    ReflectionBuilder(Object owner) {
        this.owner = owner;
    }

    ReflectionBuilder bind(String name, Method method) {
        // Accessibility is set at bind time, so later invocations can reach private methods.
        method.setAccessible(true);
        names.add(name);
        methods.add(method);
        return this;
    }

    EventLogger build(ThreadGuard worker) {
        EventLogger logger = new EventLogger(owner, names, methods, worker);
        SdkState state = worker.host.getState();
        // Registration is skipped when a variable with the logger's id already exists, so the
        // first logger built for an id stays registered.
        if (owner instanceof SyncedComponent && state.getVariable(logger.id) == null) {
            state.registerVariable(logger.id, logger);
        }
        return logger;
    }
}
