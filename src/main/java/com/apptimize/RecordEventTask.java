/*
 * Captures the arguments of a DataStore.recordEvent call so whatever runs the task can make the
 * call later; run passes them through unchanged, the pushToClient flag included.
 */
package com.apptimize;

class RecordEventTask extends Task {
    final DataStore owner;
    final Metadata sample;
    final String event;
    final String response;
    final boolean pushToClient;

    RecordEventTask(DataStore owner, Metadata sample, String event, String response, boolean pushToClient) {
        this.owner = owner;
        this.sample = sample;
        this.event = event;
        this.response = response;
        this.pushToClient = pushToClient;
    }

    @Override
    public void run() {
        owner.recordEvent(sample, event, response, pushToClient);
    }
}
