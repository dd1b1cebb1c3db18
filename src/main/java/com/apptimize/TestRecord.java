/*
 * An immutable record of one test enrollment, parsed from metadata JSON and read through plain
 * getters.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * A test of a metadata document: one variant of an experiment that the user may be enrolled in.
 */
class TestRecord {
    // hidden JSON keys: id, name, variant name, cycle, variant id, test id, start time, details, experiment id, experiment name
    private static final String[] KEYS = {"", "", "", "", "", "", "", "", "", ""};

    /**
     * Boxed so that a field can be null where the parser allows it; after fromJson, versionId and
     * testId are never null because they come from getLong.
     */
    private final Long versionId;
    private final String name;
    private final String variantName;
    /**
     * -1 when the metadata has no cycle.
     */
    private final int cycle;
    private final long variantId;
    private final Long testId;
    private final Long startTime;
    private final String details;
    private final long experimentId;
    private final String experimentName;

    TestRecord(Long versionId, String name, String variantName, int cycle, long variantId, Long testId, Long startTime, String details, long experimentId, String experimentName) {
        this.versionId = versionId;
        this.name = name;
        this.variantName = variantName;
        this.cycle = cycle;
        this.variantId = variantId;
        this.testId = testId;
        this.startTime = startTime;
        this.details = details;
        this.experimentId = experimentId;
        this.experimentName = experimentName;
    }

    static TestRecord fromJson(JSONObject json) {
        // The id, variant id, test id and experiment id are required: getLong throws a
        // JSONException when one is missing or not numeric. Optional strings default to null and
        // the cycle to -1. The start time is null both when absent and when JSON null.
        return new TestRecord(json.getLong(KEYS[0]), json.optString(KEYS[1], null), json.optString(KEYS[2], null),
                json.optInt(KEYS[3], -1), json.getLong(KEYS[4]), json.getLong(KEYS[5]),
                json.isNull(KEYS[6]) ? null : json.getLong(KEYS[6]), json.optString(KEYS[7], null),
                json.getLong(KEYS[8]), json.optString(KEYS[9], null));
    }

    Long getVersionId() {
        return versionId;
    }

    String getName() {
        return name;
    }

    String getVariantName() {
        return variantName;
    }

    /**
     * Callers must treat -1 as "no cycle given" rather than as a real cycle.
     */
    int getCycle() {
        return cycle;
    }

    long getVariantId() {
        return variantId;
    }

    Long getTestId() {
        // Boxed, but never null for a record built by fromJson.
        return testId;
    }

    /** When the user was enrolled, or null. */
    Long getStartTime() {
        return startTime;
    }

    String getDetails() {
        return details;
    }

    long getExperimentId() {
        return experimentId;
    }

    String getExperimentName() {
        return experimentName;
    }
}
