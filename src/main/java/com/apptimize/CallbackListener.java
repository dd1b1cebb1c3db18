/*
 * Adapts state callbacks to a DataStore: state changes and config transitions go to its static
 * helpers, and a reset triggers a refresh followed by a listener notification.
 */
package com.apptimize;

class CallbackListener implements StateCallback {

    final DataStore manager;

    CallbackListener(DataStore manager) {
        this.manager = manager;
    }

    @Override
    public void onStateChanged(boolean saveEvents, ConfigSnapshot results) {
        DataStore.updateStateOf(manager, saveEvents, results);
    }

    @Override
    public void onReset() {
        manager.scheduleRefresh();
        manager.notifyProcessedListeners();
    }

    @Override
    public void onTransitionChanged(ExperimentConfig previous, ExperimentConfig current, ChangeType type) {
        // && binds before ||, so this skips when the type is UNCHANGED or when a non-null current
        // config is not running; a null current with a changed type still diffs.
        if (current != null && !current.getConfigView().isRunning() || type == ChangeType.UNCHANGED) {
            return;
        }
        DataStore.diffConfigsOf(manager, previous, current);
    }
}
