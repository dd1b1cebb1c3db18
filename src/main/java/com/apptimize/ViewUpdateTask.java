/*
 * A Task that fixes its save-events flag when it is constructed, so a later switch into or out of
 * temp mode does not change it. When run, it calls every listener in order with that flag and the
 * results.
 */
package com.apptimize;

/**
 * Hands new results to SyncManager's listeners; enrolment events are saved unless a temporary
 * (preview) configuration is active.
 */
class ViewUpdateTask extends Task {
    final SyncManager owner;
    final ConfigSnapshot results;
    final boolean saveEvents;

    ViewUpdateTask(SyncManager owner, ConfigSnapshot results) {
        this.owner = owner;
        this.results = results;
        this.saveEvents = !owner.isInTempMode();
    }

    @Override
    public void run() {
        for (StateCallback listener : owner.listeners) {
            listener.onStateChanged(saveEvents, results);
        }
    }
}
