/*
 * A Task that calls onExperimentsProcessed on each listener of the given list, in list order, on
 * the thread that runs it. An exception from one listener ends the loop before the later listeners
 * are called.
 */
package com.apptimize;

import java.util.List;

class NotifyProcessedTask extends Task {
    final DataStore owner;
    final List<Apptimize.OnExperimentsProcessedListener> listeners;

    NotifyProcessedTask(DataStore owner, List<Apptimize.OnExperimentsProcessedListener> listeners) {
        this.owner = owner;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        for (Apptimize.OnExperimentsProcessedListener listener : listeners) {
            listener.onExperimentsProcessed();
        }
    }
}
