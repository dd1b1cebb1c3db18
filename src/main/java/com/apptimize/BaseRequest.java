/*
 * Copies the fields of a request builder once, at construction, and turns them into a JSON object
 * on demand. toJson writes the common fields first, then calls writeJson so that a subclass adds
 * its own keys to the same object.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the built requests: the fields every request builder sets, and the request's JSON form.
 */
abstract class BaseRequest {
    // hidden JSON keys: event name, start, end, offset, elapsed, sequence, params
    private static final String[] KEYS = {"", "", "", "", "", "", ""};

    private final String eventName;
    private final long startTime;
    private final long endTime;
    private final long offset;
    private final long elapsed;
    private final long sequence;
    private final Map<String, Object> params;

    @SuppressWarnings("unchecked")
    BaseRequest(RequestBuilder<?, ?> builder) {
        this.eventName = RequestBuilder.eventNameOf(builder);
        this.startTime = RequestBuilder.startTimeOf(builder);
        this.endTime = RequestBuilder.endTimeOf(builder);
        this.offset = RequestBuilder.offsetOf(builder);
        this.elapsed = RequestBuilder.elapsedOf(builder);
        this.sequence = RequestBuilder.sequenceOf(builder);
        this.params = RequestBuilder.paramsOf(builder);
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A null event name is left out rather than written as JSON null, while the numeric fields
        // are always written, zero included.
        if (eventName != null) {
            json.put(KEYS[0], eventName);
        }
        json.put(KEYS[1], startTime);
        json.put(KEYS[2], endTime);
        json.put(KEYS[3], offset);
        json.put(KEYS[4], elapsed);
        json.put(KEYS[5], sequence);
        if (params != null) {
            // The params map becomes a nested JSON object, built from the map's contents at the
            // time toJson runs.
            json.put(KEYS[6], new JSONObject(params));
        }
        // Runs last, so a subclass key equal to a common key overwrites that common field.
        writeJson(json);
        return json;
    }

    /** Adds the fields of the request kind. */
    protected void writeJson(JSONObject json) {
    }
}
