/*
 * Evaluates every flag rule against a context and publishes the results as a new unmodifiable map
 * in one step. Readers therefore see either the old set or the new set, never a mix.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Feature flags: each flag is on when its rule holds for the device context.
 */
class FlagStore {
    private Map<String, Boolean> flags = Collections.emptyMap();

    synchronized void load(Map<String, Rule> source, RequestConfig context) {
        Map<String, Boolean> loaded = new HashMap<String, Boolean>();
        for (Map.Entry<String, Rule> flag : source.entrySet()) {
            Boolean result = flag.getValue().evaluate(context);
            // A rule that yields null counts as off: null becomes false, true stays true.
            loaded.put(flag.getKey(), result != null && result);
        }
        flags = Collections.unmodifiableMap(loaded);
    }

    synchronized Map<String, Boolean> getFlags() {
        return flags;
    }
}
