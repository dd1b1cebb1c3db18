package com.apptimize;

class CallbackListener implements StateCallback {

    final DataStore manager;

    CallbackListener(DataStore appEvaluator) {
        this.manager = appEvaluator;
    }

    @Override
    public void onStateChanged(boolean enabled, ConfigSnapshot appGlobals) {
        DataStore.updateStateOf(manager, enabled, appGlobals);
    }

    @Override
    public void onReset() {
        manager.scheduleRefresh();
        manager.notifyProcessedListeners();
    }

    @Override
    public void onTransitionChanged(ExperimentConfig oldTestInfo, ExperimentConfig newTestInfo, ChangeType transitionType) {
        if (newTestInfo != null && !newTestInfo.getSnapshot().isRunning() || transitionType == ChangeType.UNCHANGED) {
            return;
        }
        DataStore.diffConfigsOf(manager, oldTestInfo, newTestInfo);
    }
}
