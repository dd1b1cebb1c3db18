/*
 * Serializes a tracked event. The attributes, name and target filter are copied out of a
 * ParamsRequestBuilder at construction, and writeJson writes each one only when it is non-null.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONObject;

/**
 * A tracked event: its name, kind and attributes.
 */
class ParamsRequest extends BaseRequest {
    // hidden JSON keys: attributes, name, kind
    private static final String[] KEYS = {"", "", ""};

    private final Map<String, Object> attributes;
    private final String name;
    private final TargetFilter targetFilter;

    ParamsRequest(ParamsRequestBuilder<?> builder) {
        super(builder);
        this.attributes = ParamsRequestBuilder.attributesOf(builder);
        this.name = ParamsRequestBuilder.nameOf(builder);
        this.targetFilter = ParamsRequestBuilder.targetFilterOf(builder);
    }

    static TrackingRequestBuilder newBuilder() {
        // newBuilder hands out a TrackingRequestBuilder constructed with null, not a
        // ParamsRequestBuilder instance of this class's own.
        return new TrackingRequestBuilder(null);
    }

    @Override
    protected void writeJson(JSONObject json) {
        if (attributes != null) {
            // The attribute map is written as a nested JSON object under its key.
            json.put(KEYS[0], new JSONObject(attributes));
        }
        if (name != null) {
            json.put(KEYS[1], name);
        }
        if (targetFilter != null) {
            // Only the filter's key is written, not the filter object itself.
            json.put(KEYS[2], targetFilter.getKey());
        }
    }
}
