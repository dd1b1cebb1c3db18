/*
 * Forwards experiment enrollment and unenrollment callbacks unchanged to the DataStore given at
 * construction, including the unenrollment reason. It keeps no state of its own beyond that
 * reference.
 */
package com.apptimize;

class ListenerAdapter implements ExperimentListener {

    final DataStore experimentManager;

    ListenerAdapter(DataStore experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void onEnrolled(TestRecord experiment) {
        this.experimentManager.notifyEnrolled(experiment);
    }

    @Override
    public void onUnenrolled(TestRecord experiment, Apptimize.UnenrollmentReason reason) {
        this.experimentManager.notifyUnenrolled(experiment, reason);
    }

}
