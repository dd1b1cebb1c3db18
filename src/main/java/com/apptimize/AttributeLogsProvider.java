/*
 * A condition that evaluates to the request context's groups and writes only its name to JSON,
 * under one fixed key.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Reads the logged attribute bags (a list of maps), for attribute matching.
 */
final class AttributeLogsProvider extends Condition {
    private static final String KEY = "";

    AttributeLogsProvider(String name) {
        super(name);
    }

    @Override
    void writeTo(JSONObject json) {
        json.put(KEY, name);
    }

    @Override
    Object getValue(RequestConfig context) {
        return context.getGroups();
    }
}
