/*
 * Each get passes an empty holder to a TestInfoTask run through TaskDispatcher.runInline and
 * returns what it holds afterwards; the result is null unless the task stores a map.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class TestInfoProvider extends NamedEntity<Map<String, ApptimizeTestInfo>> {
    final ApptimizeOptions options;

    TestInfoProvider(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<String, ApptimizeTestInfo> get() {
        final AtomicReference<Map<String, ApptimizeTestInfo>> value =
                new AtomicReference<Map<String, ApptimizeTestInfo>>(null);

        TaskDispatcher.runInline(new TestInfoTask(this, value));

        return value.get();
    }
}
