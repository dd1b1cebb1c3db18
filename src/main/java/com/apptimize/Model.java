/*
 * Pairs an owner object with a nullable Integer; both are fixed at construction and never change.
 */
package com.apptimize;

// An int value as a model object (IntegerKeyConverter's view side).
class Model {
    final Object owner;
    private final Integer value;

    Model(Object owner, Integer value) {
        this.owner = owner;
        this.value = value;
    }

    Integer getValue() {
        return value;
    }
}
