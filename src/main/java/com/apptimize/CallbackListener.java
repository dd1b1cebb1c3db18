package com.apptimize;

class CallbackListener implements StateCallback {

    final ExperimentManager manager;

    CallbackListener(ExperimentManager appEvaluator) {
        this.manager = appEvaluator;
    }

    @Override
    public void onStateChanged(boolean enabled, ConfigView appGlobals) {
        ExperimentManager.access$100(manager, enabled, appGlobals);
    }

    @Override
    public void onReset() {
        manager.scheduleRefresh();
        manager.notifyProcessedListeners();
    }

    @Override
    public void onTransitionChanged(ExperimentConfig oldTestInfo, ExperimentConfig newTestInfo, TransitionType transitionType) {
        if (newTestInfo != null && !newTestInfo.getSnapshot().isRunning() || transitionType == TransitionType.UNCHANGED) {
            return;
        }
        ExperimentManager.access$400(manager, oldTestInfo, newTestInfo);
    }
}
