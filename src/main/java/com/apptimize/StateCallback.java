/*
 * Adds state, reset and transition callbacks to ResultsListener. Implementers receive
 * onResultsChanged as an UPDATED transition unless they override the default.
 */
package com.apptimize;

/**
 * Listener of SyncManager (DataStore's CallbackListener).
 */
interface StateCallback extends ResultsListener {
    void onStateChanged(boolean saveEvents, ConfigSnapshot results);

    void onReset();

    void onTransitionChanged(ExperimentConfig previous, ExperimentConfig current, ChangeType type);

    // A change of results is an update of the experiment configuration.
    @Override
    default void onResultsChanged(ExperimentConfig previous, ExperimentConfig current) {
        onTransitionChanged(previous, current, ChangeType.UPDATED);
    }
}
