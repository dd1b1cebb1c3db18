/*
 * id is the owner's class name and tags every record sent through SdkState. log carries a call's
 * name, checksum and arguments; logSync carries only the checksum. computeHash replays a received
 * call on this side through RemoteCallTask and reports the owner's resulting checksum. State
 * tracking exists only when the owner is a SyncedComponent.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.List;

// A component's replay channel: logs each named call with the component's checksum to the other
// processes (through SdkState), which replay it by name and compare checksums.
class EventLogger extends RemoteSource {
    private static final Object[] NO_ARGS = new Object[0];

    final String id;
    private final VariableState state;

    EventLogger(Object owner, List<String> names, List<Method> methods, ThreadGuard worker) {
        super(owner, names, methods, worker);
        // The class name is the same in every process, so records from another process can be
        // matched to this component.
        this.id = owner.getClass().getName();
        // Null for any other kind of owner, so getState can return null.
        this.state = owner instanceof SyncedComponent ? new VariableState((SyncedComponent) owner) : null;
    }

    private SdkState sdk() {
        return worker.host.getState();
    }

    void log(String name, long checksum, Object... args) {
        sdk().logEvent(id, name, checksum, args);
    }

    // The checksum alone, for the other processes to compare with theirs.
    void logSync(long checksum) {
        // A null name with no arguments marks the record as a bare checksum rather than a
        // replayable call.
        sdk().logSystemEvent(id, null, checksum, NO_ARGS);
    }

    VariableState getState() {
        return state;
    }

    // Replays a call logged by another process, then returns the checksum of the state it left.
    long computeHash(String action, Object[] params) {
        TaskDispatcher.runInline(new RemoteCallTask(this, action, params));
        // The cast requires the owner to be a SyncedComponent; any other owner throws
        // ClassCastException here.
        return ((SyncedComponent) owner).computeChecksum();
    }
}
