/*
 * Applies editor callbacks to a MemoryPendingStore by routing each one through the store's static
 * accessors, which lock the store while they change the state inherited from BaseStoreEditor.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public class MemoryStoreEditor extends BaseStoreEditor implements PendingStoreEditor {
    final MemoryPendingStore store;

    public MemoryStoreEditor(MemoryPendingStore store) {
        super(store);
        this.store = store;
    }

    @Override
    public void onKeyValue(String key, String value) {
        // Putting a value under an existing key replaces the earlier value.
        MemoryPendingStore.putValue(this.store, super.state, key, value);
    }

    @Override
    public void onRemove(String key) {
        MemoryPendingStore.removeValue(this.store, super.state, key);
    }

    @Override
    public void onItems(List<Flags> flags) {
        MemoryPendingStore.addFlags(this.store, super.state, flags);
    }

    @Override
    public void onJsonItems(List<JSONObject> items) {
        MemoryPendingStore.addItems(this.store, super.state, items);
    }
}
