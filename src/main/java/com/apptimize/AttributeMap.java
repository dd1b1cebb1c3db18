/*
 * A HashMap that starts out with exactly one entry, the given name and value.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * A one-entry attribute map (DataStore.setAttribute).
 */
class AttributeMap extends HashMap<String, Object> {
    AttributeMap(DataStore owner, String name, Object value) {
        put(name, value);
    }
}
