/*
 * Maps ConfigClient's four outcomes onto ConfigManager. A fresh document goes to
 * handleConfigResponse, and a not-modified answer keeps the held metadata. Only these two set the
 * shared success flag; failure and error leave it as it was.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Outcome of one metadata fetch of ConfigManager.fetchFromServer; success tells fetchFromServer that this
 * server answered.
 */
final class ConfigCallback implements ResponseCallback<JSONObject> {
    final ConfigManager owner;
    final AtomicBoolean success;
    final String source;

    ConfigCallback(ConfigManager owner, AtomicBoolean success, String source) {
        this.owner = owner;
        this.success = success;
        this.source = source;
    }

    @Override
    public void onSuccess(JSONObject value, HttpURLConnection connection) {
        // The document is handed over before the flag is set, so a reader that sees true knows
        // handling has already begun.
        owner.handleConfigResponse(value, connection, source);
        success.set(true);
    }

    @Override
    public void onFailure() {
        // fetchFromAnyServer logs the server and tries the next one.
    }

    @Override
    public void onCancel() {
        // Not modified: the held metadata stays; it counts as fetched now.
        owner.onCancelled();
        // Runs after onCancelled, and the flag is set only after both calls return.
        owner.flushSettings();
        success.set(true);
    }

    @Override
    public void onError() {
        // fetchFromAnyServer logs the server and tries the next one.
    }
}
