/*
 * get runs EnvironmentNameTask inline to fill a holder. It returns null when the task sets
 * nothing, as happens with no running core.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class EnvironmentNameProvider extends NamedEntity<String> {
    @Override
    public String get() {
        final AtomicReference<String> value = new AtomicReference<String>(null);

        TaskDispatcher.runInline(new EnvironmentNameTask(this, value));

        return value.get();
    }
}
