/*
 * Each get seeds a holder with defaultValue, passes it with this provider to a StringVariableTask
 * run through TaskDispatcher.runInline, and returns what the holder contains afterwards, which
 * stays the default if the task never writes it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringVariableProvider extends NamedEntity<String> {
    final String defaultValue;
    final String varName;
    final ApptimizeOptions options;

    StringVariableProvider(String defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public String get() {
        final AtomicReference<String> value = new AtomicReference<String>(defaultValue);

        TaskDispatcher.runInline(new StringVariableTask(this, value));
        return value.get();
    }
}
