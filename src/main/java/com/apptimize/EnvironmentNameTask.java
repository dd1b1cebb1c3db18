package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// Fills EnvironmentNameProvider's value with the running SDK's environment name.
final class EnvironmentNameTask extends Task {
    final EnvironmentNameProvider provider;
    final AtomicReference<String> value;

    EnvironmentNameTask(EnvironmentNameProvider provider, AtomicReference<String> value) {
        this.provider = provider;
        this.value = value;
    }

    @Override
    public void run() {
        // The static is read once into a local, so the null check and the call see the same core.
        // With no running core, the value keeps whatever it held, and get then returns null.
        ApptimizeCore core = Apptimize.runningCore;
        if (core != null) {
            value.set(core.getEnvironmentName());
        }
    }
}
