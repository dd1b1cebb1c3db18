package com.apptimize;

class CallbackListener implements StateCallback {

    final DataStore manager;

    CallbackListener(DataStore appEvaluator) {
        this.manager = appEvaluator;
    }

    @Override
    public void onStateChanged(boolean enabled, ConfigSnapshot appGlobals) {
        DataStore.access$100(manager, enabled, appGlobals);
    }

    @Override
    public void onReset() {
        manager.scheduleRefresh();
        manager.notifyProcessedListeners();
    }

    @Override
    public void onTransitionChanged(ExperimentConfig oldTestInfo, ExperimentConfig newTestInfo, ChangeType transitionType) {
        if (newTestInfo != null && !newTestInfo.getConfigView().isRunning() || transitionType == ChangeType.UNCHANGED) {
            return;
        }
        DataStore.access$400(manager, oldTestInfo, newTestInfo);
    }
}
