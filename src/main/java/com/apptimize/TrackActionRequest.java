/*
 * A BaseRequest carrying a record id and an optional record, copied from the builder at
 * construction and serialized in writeJson.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * A test run: the test id and its record.
 */
class TrackActionRequest extends BaseRequest {
    // hidden JSON keys: record id, record
    private static final String[] KEYS = {"", ""};

    private final long recordId;
    private final TestRecordInfo record;

    TrackActionRequest(TrackActionBuilder builder) {
        super(builder);
        this.recordId = TrackActionBuilder.recordIdOf(builder);
        this.record = TrackActionBuilder.recordOf(builder);
    }

    static TrackActionBuilder newBuilder() {
        // The builder is created with a null context.
        return new TrackActionBuilder(null);
    }

    @Override
    protected void writeJson(JSONObject json) {
        json.put(KEYS[0], recordId);
        // A null record leaves its key out entirely rather than writing JSON null.
        if (record != null) {
            json.put(KEYS[1], record.toJson());
        }
    }
}
