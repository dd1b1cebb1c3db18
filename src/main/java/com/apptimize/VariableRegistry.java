/*
 * A process-wide registry of declared variables, grouped by name and kept in first-declaration
 * order. register appends to the list for the name and creates the list on first use, so every
 * duplicate is kept. all returns a snapshot of the registry. Both methods lock the class.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The dynamic variables the app has declared, by name (several may share one name).
 */
final class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new LinkedHashMap<>();

    private VariableRegistry() {
    }

    static synchronized void register(ApptimizeVar variable) {
        String name = VariableAccessor.getName(variable);
        List<ApptimizeVar> named = variables.get(name);
        if (named == null) {
            named = new ArrayList<>();
            variables.put(name, named);
        }
        named.add(variable);
    }

    // A copy, safe to iterate while variables are declared.
    static synchronized Map<String, List<ApptimizeVar>> all() {
        // Copies the map and each list, so later registrations don't appear in a returned snapshot
        // and changes made by callers don't reach the registry.
        Map<String, List<ApptimizeVar>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }
}
