/*
 * A plain name-value pair, set once at construction with no checks, where the value can be any
 * object.
 */
package com.apptimize;

/**
 * A named value attached to an experiment.
 */
class Attribute {
    private final String name;
    private final Object value;

    Attribute(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    String getName() {
        return name;
    }

    Object getValue() {
        return value;
    }
}
