/*
 * A condition whose value is the request attribute stored under its name. It serialises as that
 * name under one key.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Reads a device property; the version properties compare as versions.
 */
final class DevicePropertyProvider extends Condition {
    // hidden JSON key and hidden names of the version properties
    private static final String KEY = "";
    private static final String[] VERSION_PROPERTIES = {"", ""};

    DevicePropertyProvider(String name) {
        super(name);
    }

    @Override
    void writeTo(JSONObject json) {
        json.put(KEY, name);
    }

    @Override
    Object getValue(RequestConfig context) {
        return context.getAttributes().get(name);
    }

    @Override
    boolean comparesAsVersion(RequestConfig context) {
        // Exact, case-sensitive match against the fixed list; any other name returns false.
        for (String property : VERSION_PROPERTIES) {
            if (property.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
