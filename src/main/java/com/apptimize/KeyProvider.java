/*
 * A Condition whose value is found in two steps. The owner's URL template for key is expanded with
 * the request's attributes and retry count, and the resulting URL is then looked up in the
 * request's tag map. writeTo serializes only the key.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Reads the string set fetched from the URL that the server's template named {@code key} gives.
 */
final class KeyProvider extends Condition {
    private static final String JSON_KEY = "";

    final String key;

    KeyProvider(String key) {
        super(key);
        this.key = key;
    }

    @Override
    void writeTo(JSONObject json) {
        json.put(JSON_KEY, key);
    }

    @Override
    Object getValue(RequestConfig context) {
        Object template = context.getOwner().getUrlTemplates().get(key);
        // When no template exists for the key, the condition has no value.
        if (template == null) {
            return null;
        }
        try {
            String url = Rule.buildUrl(template.toString(), context.getAttributes(), context.getRetryCount());
            // A template that expands to null also gives null.
            return url != null ? context.getTags().get(url) : null;
        } catch (java.io.IOException e) {
            ApptimizeLogger.warningThrowable(TAG, "" + key, e);
            return null;
        }
    }
}
