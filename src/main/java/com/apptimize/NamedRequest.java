/*
 * Adds an optional name, taken from its builder, to the JSON that BaseRequest writes.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * A request carrying a name.
 */
class NamedRequest extends BaseRequest {
    private static final String NAME = "";

    private final String name;

    NamedRequest(NamedBuilder<?> builder) {
        super(builder);
        this.name = NamedBuilder.nameOf(builder);
    }

    @Override
    protected void writeJson(JSONObject json) {
        // A null name leaves the key out rather than writing a JSON null.
        if (name != null) {
            json.put(NAME, name);
        }
    }
}
