/*
 * Wraps a ClassParamsMap of label, type, parent type and optional index in an Attributes object.
 */
package com.apptimize;

// The subject of a bound window: the class of its owner, under a label.
class SubjectFactory {
    static Attributes create(String label, Class<?> type, Class<?> parentType) {
        // The three-argument form passes a null index.
        return create(label, type, parentType, null);
    }

    static Attributes create(String label, Class<?> type, Class<?> parentType, Integer index) {
        return new Attributes(new ClassParamsMap(label, type, parentType, index));
    }
}
