/*
 * Reads one string variable from the running core into a shared AtomicReference, which another
 * thread can then read.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// Fills StringVariableProvider's value with the running SDK's value of its string variable.
final class StringVariableTask extends Task {
    final StringVariableProvider provider;
    final AtomicReference<String> value;

    StringVariableTask(StringVariableProvider provider, AtomicReference<String> value) {
        this.provider = provider;
        this.value = value;
    }

    @Override
    public void run() {
        ApptimizeCore core = Apptimize.runningCore;
        // With no running core, the reference is left as it was.
        if (core != null) {
            // The variable is built from the provider's name and default each time this task runs.
            value.set(core.getVariableValue(new ApptimizeVar<String>(provider.varName, provider.defaultValue, "")));
        }
    }
}
