/*
 * Carries a method name and arguments; run calls RemoteSource.run, drops the result and lets any
 * exception reach whatever runs the task.
 */
package com.apptimize;

// A call of a RemoteSource, run on the worker thread.
class RemoteCallTask extends Task {
    final RemoteSource source;
    final String name;
    final Object[] args;

    RemoteCallTask(RemoteSource source, String name, Object[] args) {
        this.source = source;
        this.name = name;
        this.args = args;
    }

    @Override
    public void run() {
        source.run(name, args);
    }
}
