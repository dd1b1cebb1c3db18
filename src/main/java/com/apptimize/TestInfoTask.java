/*
 * Copies the running core's map of test infos into a shared AtomicReference for another thread to
 * read.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

// Fills TestInfoProvider's value with the running SDK's test infos.
final class TestInfoTask extends Task {
    final TestInfoProvider provider;
    final AtomicReference<Map<String, ApptimizeTestInfo>> value;

    TestInfoTask(TestInfoProvider provider, AtomicReference<Map<String, ApptimizeTestInfo>> value) {
        this.provider = provider;
        this.value = value;
    }

    @Override
    public void run() {
        ApptimizeCore core = Apptimize.runningCore;
        // With no running core, the reference keeps its previous value, which may be null.
        if (core != null) {
            value.set(core.getTestInfos());
        }
    }
}
