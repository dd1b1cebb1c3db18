/*
 * Delivers one unenrolment: run passes the stored test info and reason to the listener's
 * onUnenrolledInTest on whatever thread runs the task.
 */
package com.apptimize;

class EnrollmentNotifyTask extends Task {
    final DataStore owner;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo info;
    final Apptimize.UnenrollmentReason reason;

    EnrollmentNotifyTask(DataStore owner, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
        this.owner = owner;
        this.listener = listener;
        this.info = info;
        this.reason = reason;
    }

    @Override
    public void run() {
        listener.onUnenrolledInTest(info, reason);
    }
}
