/*
 * A Condition whose value is the named flag looked up in the request context's flags, and which
 * writes that name into JSON.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Reads a feature flag.
 */
final class FlagProvider extends Condition {
    private static final String KEY = "";

    FlagProvider(String name) {
        super(name);
    }

    @Override
    void writeTo(JSONObject json) {
        json.put(KEY, name);
    }

    @Override
    Object getValue(RequestConfig context) {
        return context.getFlags().get(name);
    }
}
