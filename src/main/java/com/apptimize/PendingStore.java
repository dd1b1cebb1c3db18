/*
 * Declares a store of pending JSON records, looked up by experiment id and changed through a
 * separate editor.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface PendingStore {
    public void flush();
    public void reset();
    public String lookup(final String experimentId);
    public List<JSONObject> drainPending();
    public int size();
    public JSONObject snapshot();
    public PendingStoreEditor edit();
}
