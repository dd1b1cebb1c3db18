/*
 * Delivers one test-run notification to a listener, with the test info and whether this is the
 * first run.
 */
package com.apptimize;

class TestInfoNotifyTask extends Task {
    final DataStore owner;
    final Apptimize.OnTestRunListener listener;
    final ApptimizeTestInfo info;
    final boolean firstRun;

    TestInfoNotifyTask(DataStore owner, Apptimize.OnTestRunListener listener, ApptimizeTestInfo info, boolean firstRun) {
        this.owner = owner;
        this.listener = listener;
        this.info = info;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onTestRun(info, firstRun);
    }
}
