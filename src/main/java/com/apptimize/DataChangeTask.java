/*
 * A task that notifies nobody itself: when run, it wraps itself in a NotifyListenersTask and hands
 * that to the thread dispatcher under DataStore's tag.
 */
package com.apptimize;

/**
 * DataStore's refresh (scheduleRefresh): tells its data listeners that its data changed.
 */
class DataChangeTask extends Task {
    final DataStore parent;

    DataChangeTask(DataStore parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        ThreadDispatcher.dispatch(DataStore.TAG, new NotifyListenersTask(this));
    }
}
