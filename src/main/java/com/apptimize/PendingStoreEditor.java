/*
 * A callback for store edits: single key writes and removals, plus batches of Flags items or of
 * JSON objects.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * Edits to a pending store: key/values and queued items.
 */
interface PendingStoreEditor {
    void onKeyValue(String key, String value);

    void onRemove(String key);

    void onItems(List<Flags> flags);

    void onJsonItems(List<JSONObject> items);
}
