/*
 * Collects name-value pairs as strings; a repeated name keeps the last value, and result hands
 * back a copy.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects the attributes of the experiments activated in one evaluation (ChangeRecorder); the result
 * goes to the server settings (ServerSettings.record).
 */
class ChangeCollector {
    private final Map<String, String> changes = new HashMap<String, String>();

    static ChangeCollector create() {
        return new ChangeCollector();
    }

    void add(String name, Object value) {
        // String.valueOf turns a null value into the text null instead of failing.
        changes.put(name, String.valueOf(value));
    }

    Map<String, String> result() {
        return new HashMap<String, String>(changes);
    }
}
