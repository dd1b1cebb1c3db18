/*
 * Keeps no state; apply ignores any value that is not a Runnable, including null.
 */
package com.apptimize;

// Applies the values of view changes and bindings: a value that is an action is run.
class ValueStore {
    void apply(Object value) {
        if (value instanceof Runnable) {
            ((Runnable) value).run();
        }
    }
}
