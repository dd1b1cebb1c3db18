package com.apptimize;

// Run by HostContext when cached stack traces go stale: drops StackTraceInspector's cached trace.
class SessionCallback extends Task {
    final StackTraceInspector inspector;

    SessionCallback(StackTraceInspector inspector) {
        this.inspector = inspector;
    }

    @Override
    public void run() {
        inspector.stackTraces.set(null);
    }
}
