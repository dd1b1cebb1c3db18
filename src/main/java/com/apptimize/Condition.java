/*
 * Subclasses define how the named value is read from a RequestConfig and how it is serialized; by
 * default no value compares as a version, and a missing value is only logged at debug level.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Where a rule reads the value it tests: one slot of the request config, by name.
 */
abstract class Condition {
    static final String TAG = Condition.class.getSimpleName();

    final String name;

    Condition(String name) {
        this.name = name;
    }

    /** Writes the source's name under its hidden key. */
    abstract void writeTo(JSONObject json);

    abstract Object getValue(RequestConfig context);

    boolean comparesAsVersion(RequestConfig context) {
        return false;
    }

    void onMissingValue() {
        ApptimizeLogger.debug(TAG, "" + name);
    }
}
