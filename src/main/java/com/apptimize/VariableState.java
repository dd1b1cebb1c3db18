/*
 * Caches the owner's checksum: refresh recomputes it under the lock, and getValue returns the last
 * result, which is zero before the first refresh.
 */
package com.apptimize;

// The last checksum taken of a component's state.
class VariableState {
    private final SyncedComponent owner;
    private long value;

    VariableState(SyncedComponent owner) {
        this.owner = owner;
    }

    synchronized void refresh() {
        value = owner.computeChecksum();
    }

    synchronized long getValue() {
        return value;
    }

    // What a logged call does while no other process listens: take the new checksum.
    void perform() {
        refresh();
    }
}
