package com.apptimize;

class ListenerAdapter implements ExperimentListener {

    final ExperimentManager experimentManager;

    ListenerAdapter(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void onExperimentChanged(Condition experiment) {
        this.experimentManager.notifyEnrolled(experiment);
    }

    @Override
    public void onUnenrolled(Condition experiment, Apptimize.UnenrollmentReason reason) {
        this.experimentManager.notifyUnenrolled(experiment, reason);
    }

}
