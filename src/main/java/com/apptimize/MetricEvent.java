/*
 * Wraps one event JSON object and reads its optional experiment id at parse time; toJson hands
 * back the same object the event was built from.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * One event of a dashboard metric batch ({@link EventBatch}); its experiment id is optional.
 */
final class MetricEvent {
    private final Long experimentId;
    private final JSONObject json;

    private MetricEvent(Long experimentId, JSONObject json) {
        this.experimentId = experimentId;
        this.json = json;
    }

    // An experiment id that is not a number makes the batch invalid.
    static MetricEvent fromJson(JSONObject json) throws ApptimizeException {
        Object id = json.opt(""); // hidden key
        // A missing key and an explicit JSON null both give a null id.
        if (id == null || id == JSONObject.NULL) {
            return new MetricEvent(null, json);
        }
        if (!(id instanceof Number)) {
            throw new ApptimizeException("");
        }
        // Any Number is narrowed with longValue, so for example 12.7 becomes 12.
        return new MetricEvent(((Number) id).longValue(), json);
    }

    Long getExperimentId() {
        return experimentId;
    }

    JSONObject toJson() {
        return json;
    }
}
