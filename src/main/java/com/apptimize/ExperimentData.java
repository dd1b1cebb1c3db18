/*
 * Holds one immutable long id, set at construction and read by getId.
 */
package com.apptimize;

// Owner of an IdSet: the id it is known by.
class ExperimentData {
    private final long id;

    ExperimentData(long id) {
        this.id = id;
    }

    long getId() {
        return id;
    }
}
