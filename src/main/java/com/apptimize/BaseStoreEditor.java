/*
 * Opens the store once, at construction; all of an editor's edits go to that state.
 */
package com.apptimize;

/**
 * An edit of a MemoryPendingStore: holds the store's open state that the edits go to.
 */
abstract class BaseStoreEditor {
    protected final MemoryPendingStore.State state;

    BaseStoreEditor(MemoryPendingStore store) {
        this.state = MemoryPendingStore.open(store);
    }
}
