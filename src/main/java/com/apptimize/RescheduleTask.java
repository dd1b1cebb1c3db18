/*
 * Holds a variable id and the checksum it should have; on run it rereads the variable and reports
 * a mismatch.
 */
package com.apptimize;

// Two seconds after a checksum differed from another process's: compares again and reports if still out of sync.
class RescheduleTask extends Task {
    final ServiceClient client;
    final String id;
    final long expected;
    final long seen;

    RescheduleTask(ServiceClient client, String id, long expected, long seen) {
        this.client = client;
        this.id = id;
        this.expected = expected;
        this.seen = seen;
    }

    @Override
    public void run() {
        VariableState state = client.sessionManager.getVariable(id).getState();
        long current;
        // Refreshing and reading under the state's lock stops another thread from changing the
        // state between the two steps.
        synchronized (state) {
            state.refresh();
            current = state.getValue();
        }
        // The report carries the value just read, not the one seen earlier.
        if (current != expected) {
            client.errorListener.report(ErrorCode.OUT_OF_SYNC, new OutOfSyncReport(client, id, null, null, expected, current));
        }
    }
}
