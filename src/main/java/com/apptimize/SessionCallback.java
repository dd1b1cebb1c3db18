/*
 * When run, sets the inspector's shared stackTraces holder to null, so the next read finds no
 * cached trace.
 */
package com.apptimize;

// Drops StackTraceInspector's cached trace; registered with HostContext.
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
