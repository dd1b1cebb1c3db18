/*
 * Runs on whatever thread executes it, and only forwards a NotifyResultsTask holding this task to
 * ThreadDispatcher under SyncManager's log tag.
 */
package com.apptimize;

/**
 * Reports new results to SyncManager's listeners, against the results it holds.
 */
class ResultsChangeTask extends Task {
    final SyncManager parent;
    final ExperimentConfig newResults;

    ResultsChangeTask(SyncManager parent, ExperimentConfig newResults) {
        this.parent = parent;
        this.newResults = newResults;
    }

    @Override
    public void run() {
        ThreadDispatcher.dispatch(SyncManager.logTag, new NotifyResultsTask(this));
    }
}
