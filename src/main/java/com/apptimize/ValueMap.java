/*
 * Holds attribute values per scope and builds merged or filtered views of them. put merges the new
 * values into a copy of the scope's map and stores that copy unmodifiable, so a map returned by
 * get never changes under its caller. ALL and FILTERED are rebuilt from snapshot on every call,
 * with each name qualified by its scope. Every operation locks the instance.
 */
package com.apptimize;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Attribute values per scope.
 */
class ValueMap {
    /**
     * EnumMap iterates in declaration order, which fixes the order in which snapshot merges the
     * scopes.
     */
    private final Map<ValueKey, Map<String, Object>> scopes = new EnumMap<ValueKey, Map<String, Object>>(ValueKey.class);

    /** The filter for the attributes sent with requests: names no scope prefix marks. */
    static EntryFilter unqualifiedFilter() {
        return new UnqualifiedKeyFilter();
    }

    /** The filter for the attribute names shown to the dashboard. */
    static EntryFilter dashboardFilter() {
        return unqualifiedFilter();
    }

    /** Adds values to a scope, creating it; true if the scope is new or a value changed. */
    synchronized boolean put(ValueKey key, Map<String, Object> values) {
        Map<String, Object> old = scopes.get(key);
        // The copy keeps the old map intact for the comparison below. For example, old {a=1} plus
        // {a=1} gives an equal map and returns false, while {a=2} returns true.
        Map<String, Object> merged = new HashMap<String, Object>(old != null ? old : Collections.<String, Object>emptyMap());
        merged.putAll(values);
        // An equal result is never stored. A put of empty values into a missing scope still
        // differs from the null old map, so it creates an empty scope and returns true.
        if (merged.equals(old)) {
            return false;
        }
        scopes.put(key, Collections.unmodifiableMap(merged));
        return true;
    }

    synchronized void remove(ValueKey key) {
        scopes.remove(key);
    }

    /** All values, each name qualified by its scope. */
    synchronized Map<String, Object> snapshot() {
        Map<String, Object> all = new HashMap<String, Object>();
        for (Map.Entry<ValueKey, Map<String, Object>> scope : scopes.entrySet()) {
            for (Map.Entry<String, Object> entry : scope.getValue().entrySet()) {
                // If two scopes qualify a name to the same key, the scope later in enum order
                // overwrites the earlier one.
                all.put(scope.getKey().qualify(entry.getKey()), entry.getValue());
            }
        }
        return all;
    }

    synchronized Map<String, Object> get(ValueKey key) {
        if (key == ValueKey.ALL) {
            return snapshot();
        }
        if (key == ValueKey.FILTERED) {
            return getMatching(unqualifiedFilter());
        }
        Map<String, Object> values = scopes.get(key);
        // A missing scope reads as an empty immutable map rather than null.
        return values != null ? values : Collections.<String, Object>emptyMap();
    }

    synchronized Object get(ValueKey key, String name) {
        return get(key).get(name);
    }

    synchronized Map<String, Object> getMatching(EntryFilter filter) {
        Map<String, Object> matching = new HashMap<String, Object>();
        // The filter sees the qualified names, so it can use the scope prefixes.
        for (Map.Entry<String, Object> entry : snapshot().entrySet()) {
            if (filter.accept(entry)) {
                matching.put(entry.getKey(), entry.getValue());
            }
        }
        return matching;
    }
}
