/*
 * A PendingStore that holds nothing: every lookup and snapshot returns null, size is zero, and
 * reset and flush do nothing.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EmptyPendingStore implements PendingStore {

    final MemoryPendingStore manager;

    public EmptyPendingStore(MemoryPendingStore manager) {
        this.manager = manager;
    }

    @Override
    public String lookup(String key) {
        return null;
    }

    @Override
    public List<JSONObject> drainPending() {
        // A new list on each call, so callers may modify it without affecting other callers.
        return new ArrayList<>();
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public JSONObject snapshot() {
        return null;
    }

    @Override
    public void reset() {
    }

    @Override
    public void flush() {
    }

    @Override
    public PendingStoreEditor edit() {
        // Writes do not go to this store; the editor is built over the MemoryPendingStore passed
        // in.
        return new MemoryStoreEditor(manager);
    }
}
