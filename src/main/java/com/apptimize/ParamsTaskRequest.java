/*
 * Follows the pattern of ParamsRequest without a target filter: the attributes and name come from
 * a ParamsTaskBuilder, and each is written only when non-null.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONObject;

/**
 * A named attribute bag.
 */
class ParamsTaskRequest extends BaseRequest {
    // hidden JSON keys: attributes, name
    private static final String[] KEYS = {"", ""};

    private final Map<String, Object> attributes;
    private final String name;

    ParamsTaskRequest(ParamsTaskBuilder<?> builder) {
        super(builder);
        this.attributes = ParamsTaskBuilder.attributesOf(builder);
        this.name = ParamsTaskBuilder.nameOf(builder);
    }

    static DefaultNamedBuilder newBuilder() {
        // newBuilder returns a DefaultNamedBuilder constructed with null.
        return new DefaultNamedBuilder(null);
    }

    @Override
    protected void writeJson(JSONObject json) {
        if (attributes != null) {
            // Attributes become a nested JSON object, and a null map leaves the key out.
            json.put(KEYS[0], new JSONObject(attributes));
        }
        if (name != null) {
            json.put(KEYS[1], name);
        }
    }
}
