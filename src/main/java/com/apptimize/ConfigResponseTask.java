/*
 * Parses one fetched document into Metadata and records it in the data store, together with its
 * source and a response header, when the task runs. A parse failure is reported as SYNC_FAILURE
 * and nothing is recorded.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands a fetched metadata document to the data store, with the server list it came from and
 * the document digest the server gave; the digest goes back with the next fetch.
 */
final class ConfigResponseTask extends Task {
    final ConfigManager owner;
    final JSONObject json;
    final HttpURLConnection connection;
    final String source;

    ConfigResponseTask(ConfigManager owner, JSONObject json, HttpURLConnection connection, String source) {
        this.owner = owner;
        this.json = json;
        this.connection = connection;
        this.source = source;
    }

    @Override
    public void run() {
        Metadata sample;
        try {
            sample = Metadata.fromJson(json, owner.environment);
        } catch (JSONException e) {
            owner.environment.getErrorReporter().report(ErrorCode.SYNC_FAILURE, e);
            return;
        }
        // The header is read from the connection only when the task runs, so the connection must
        // still be readable then; the last argument is always false on this path.
        owner.dataStore.recordEvent(sample, source, connection.getHeaderField(""), false);
    }
}
