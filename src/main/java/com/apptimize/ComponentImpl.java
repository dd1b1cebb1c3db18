/*
 * The store is created with the object, so getPendingStore returns the same instance every time,
 * even before start is called.
 */
package com.apptimize;

// Component over the in-memory pending store.
class ComponentImpl implements Component {
    private final PendingStore pendingStore = new MemoryPendingStore();

    @Override
    public void start() {
        // the in-memory store needs no opening
    }

    @Override
    public PendingStore getPendingStore() {
        return pendingStore;
    }
}
