/*
 * A JSONObject filled in by its constructor from a key and a default value. A null default is
 * stored as JSONObject.NULL, so the entry is still written.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * A dynamic variable as sent to the dashboard: its key and default value. Keys are hidden strings.
 */
class VariableJson extends JSONObject {
    VariableJson(ServerCommandHandler handler, ApptimizeVar variable, String key, Object defaultValue) {
        put("", key);
        put("", defaultValue == null ? JSONObject.NULL : defaultValue);
    }
}
