/*
 * Keeps two State snapshots: saved, the last flushed state, and open, a working copy made lazily
 * from saved on the first read or edit. Every read and edit goes through open. flush promotes open
 * to saved, and reset discards it, so the next access copies saved again. Editors obtain the open
 * state through the static accessors and write into it while holding the store's lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * An in-memory pending store: key/values and queued request JSON.
 * Reads and edits work on an open copy of the state; flush() keeps it, reset() drops what was not flushed.
 */
class MemoryPendingStore implements PendingStore {
    private State saved = new State();
    private State open;

    static final class State {
        final Map<String, String> values = new HashMap<String, String>();
        final List<JSONObject> items = new ArrayList<JSONObject>();
        final List<Flags> flags = new ArrayList<Flags>();

        /**
         * The copy is shallow: the map and lists are new, but the JSONObject and Flags elements
         * are shared with the original.
         */
        State copy() {
            State copy = new State();
            copy.values.putAll(values);
            copy.items.addAll(items);
            copy.flags.addAll(flags);
            return copy;
        }
    }

    private synchronized State open() {
        if (open == null) {
            // Copying only when no working state exists means every edit made since the last flush
            // or reset lands in one state.
            open = saved.copy();
        }
        return open;
    }

    @Override
    public synchronized void flush() {
        if (open != null) {
            // The open state becomes saved without another copy; the next open() copies it again
            // before any change.
            saved = open;
            open = null;
        }
    }

    @Override
    public synchronized void reset() {
        // Unflushed edits are lost, so after a value is put and reset is called, lookup returns
        // the previously flushed value.
        open = null;
    }

    @Override
    public synchronized String lookup(String experimentId) {
        return open().values.get(experimentId);
    }

    @Override
    public synchronized List<JSONObject> drainPending() {
        State state = open();
        // The items are copied out before the clear so the caller's list keeps them; the removal
        // is kept across a reset only after a flush.
        List<JSONObject> items = new ArrayList<JSONObject>(state.items);
        state.items.clear();
        return items;
    }

    @Override
    public synchronized int size() {
        return open().items.size();
    }

    @Override
    public synchronized JSONObject snapshot() {
        // Only key/values are included, not the queued items or flags.
        return new JSONObject(open().values);
    }

    @Override
    public PendingStoreEditor edit() {
        // Each call makes a new editor; each of its edits takes the store's lock separately.
        return new MemoryStoreEditor(this);
    }

    private synchronized void putValue(State state, String key, String value) {
        state.values.put(key, value);
    }

    private synchronized void removeValue(State state, String key) {
        state.values.remove(key);
    }

    private synchronized void addFlags(State state, List<Flags> flags) {
        state.flags.addAll(flags);
    }

    private synchronized void addItems(State state, List<JSONObject> items) {
        state.items.addAll(items);
    }

    static State open(MemoryPendingStore manager) {
        return manager.open();
    }

    static void putValue(MemoryPendingStore manager, State state, String key, String value) {
        manager.putValue(state, key, value);
    }

    static void removeValue(MemoryPendingStore manager, State state, String key) {
        manager.removeValue(state, key);
    }

    static void addFlags(MemoryPendingStore manager, State state, List<Flags> flags) {
        manager.addFlags(state, flags);
    }

    static void addItems(MemoryPendingStore manager, State state, List<JSONObject> items) {
        manager.addItems(state, items);
    }
}
