/*
 * A Condition that names a user attribute: it writes that name into a JSON object under its key,
 * and reads the attribute's current value from the request configuration's properties map.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Reads a user attribute.
 */
final class UserProvider extends Condition {
    private static final String KEY = "";

    final HostContext hostContext;

    UserProvider(String name, HostContext hostContext) {
        super(name);
        this.hostContext = hostContext;
    }

    @Override
    void writeTo(JSONObject json) {
        json.put(KEY, name);
    }

    @Override
    Object getValue(RequestConfig context) {
        // The lookup uses the condition's name exactly as given, so an absent property yields
        // null.
        return context.getProperties().get(name);
    }
}
