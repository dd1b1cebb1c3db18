package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EmptyPendingStore implements PendingStore {

    final VariantManager manager;

    public EmptyPendingStore(VariantManager manager) {
        this.manager = manager;
    }

    @Override
    public String lookup(String key) {
        return null;
    }

    @Override
    public List<JSONObject> drainPending() {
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
    public VariantListener edit() {
        return new VariantAdapter(manager);
    }
}
