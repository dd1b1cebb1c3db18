package com.apptimize;

// Two seconds after a checksum differed from another process's: compares again and reports if still out of sync.
class RescheduleTask extends Task {
    final ServiceClient bridge;
    final String id;
    final long expected;
    final long seen;

    RescheduleTask(ServiceClient bridge, String id, long expected, long seen) {
        this.bridge = bridge;
        this.id = id;
        this.expected = expected;
        this.seen = seen;
    }

    @Override
    public void run() {
        VariableState state = bridge.sessionManager.getVariable(id).getState();
        long current;
        synchronized (state) {
            state.refresh();
            current = state.getValue();
        }
        if (current != expected) {
            bridge.errorListener.report(ErrorCode.OUT_OF_SYNC, new OutOfSyncReport(bridge, id, null, null, expected, current));
        }
    }
}
