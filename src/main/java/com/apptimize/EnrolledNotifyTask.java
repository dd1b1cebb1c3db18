/*
 * Delivers one enrolment: run calls the listener's onEnrolledInTest with the stored test info on
 * whatever thread runs the task.
 */
package com.apptimize;

class EnrolledNotifyTask extends Task {
    final DataStore owner;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo info;

    EnrolledNotifyTask(DataStore owner, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo info) {
        this.owner = owner;
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void run() {
        listener.onEnrolledInTest(info);
    }
}
