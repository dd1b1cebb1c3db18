/*
 * Holds the id of the test a trigger runs.
 */
package com.apptimize;

/**
 * What a trigger does: it runs the test with the given id.
 */
class Action {
    private final long testId;

    Action(long testId) {
        this.testId = testId;
    }

    long getTestId() {
        return testId;
    }
}
