package com.apptimize;

/**
 * DataStore's refresh (scheduleRefresh): tells its data listeners that its data changed.
 */
class ApplyFlagTaskOwner extends Task {
    final DataStore parent;

    ApplyFlagTaskOwner(DataStore parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        ThreadDispatcher.dispatch(DataStore.TAG, new NotifyListenersTask(this));
    }
}
