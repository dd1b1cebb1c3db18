/*
 * A thread-safe log of attribute bags; add and getLogs share the object's lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The attribute bags logged with tracked events, for attribute-matching rules.
 */
class AttributeStore {
    private final List<Map<String, Object>> logs = new ArrayList<Map<String, Object>>();

    synchronized void add(Map<String, Object> attributes) {
        // Stores an unmodifiable copy, so later changes to the caller's map never reach the log.
        logs.add(Collections.unmodifiableMap(new HashMap<String, Object>(attributes)));
    }

    synchronized List<Map<String, Object>> getLogs() {
        return new ArrayList<Map<String, Object>>(logs);
    }
}
