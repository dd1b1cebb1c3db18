/*
 * Four property kinds, plus one shared static flag that starts out false.
 */
package com.apptimize;

// The kind of a view property.
enum PersistenceType {
    TEXT,
    INTEGER,
    NAMESPACED_BY_TAG,
    NAMESPACED_BY_NUMERICAL_TAG;

    static boolean enabled;
}
