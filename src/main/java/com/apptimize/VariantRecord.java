/*
 * Reads a variant's key, id, experiment id and name from JSON. The id and experiment id are
 * required, and getLong or getString throws when either is absent. The key and name may be missing
 * and then become null.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * The short record of a variant (id, experiment, name) from which its metrics start.
 */
class VariantRecord {
    // hidden JSON keys: key, id, experiment id, name
    private static final String[] KEYS = {"", "", "", ""};

    final String key;
    final long id;
    final String experimentId;
    final String name;

    VariantRecord(String key, long id, String experimentId, String name) {
        this.key = key;
        this.id = id;
        this.experimentId = experimentId;
        this.name = name;
    }

    static VariantRecord fromJson(JSONObject json) {
        return new VariantRecord(json.optString(KEYS[0], null), json.getLong(KEYS[1]), json.getString(KEYS[2]), json.optString(KEYS[3], null));
    }
}
