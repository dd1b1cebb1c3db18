/*
 * Calls the experiment-run listener with the test's name, its variant name and whether this is the
 * first run, on the thread that runs the task.
 */
package com.apptimize;

class RunListenerTask extends Task {
    final DataStore owner;
    final Apptimize.OnExperimentRunListener listener;
    final TestRecord test;
    final boolean firstRun;

    RunListenerTask(DataStore owner, Apptimize.OnExperimentRunListener listener, TestRecord test, boolean firstRun) {
        this.owner = owner;
        this.listener = listener;
        this.test = test;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onExperimentRun(test.getName(), test.getVariantName(), firstRun);
    }
}
