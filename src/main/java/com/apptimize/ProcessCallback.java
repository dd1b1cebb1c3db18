/*
 * When run, logs the owner's enrolled ids at debug level under DataStore's tag and changes no
 * state.
 */
package com.apptimize;

/**
 * Runs when DataStore has evaluated its configuration after a change of its custom ids (and at start).
 */
class ProcessCallback extends Task {
    final DataStore owner;

    ProcessCallback(DataStore owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ApptimizeLogger.debug(DataStore.TAG, "" + owner.getEnrolledIds());
    }
}
