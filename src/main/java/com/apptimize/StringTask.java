package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// Fills StringProvider's value with the running SDK's customer user id.
final class StringTask extends Task {
    final StringProvider provider;
    final AtomicReference<String> value;

    StringTask(StringProvider provider, AtomicReference<String> value) {
        this.provider = provider;
        this.value = value;
    }

    @Override
    public void run() {
        ApptimizeCore core = Apptimize.runningCore;
        if (core != null) {
            value.set(core.getEnvironmentName());
        }
    }
}
