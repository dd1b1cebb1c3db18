/*
 * Contract of the upload client. DataStore attaches itself, asks for a delayed or immediate
 * upload, and calls upload with the data to send; shutdown ends scheduling.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The upload client DataStore sends its pending events, metrics and attributes through.
 */
interface SyncService {
    /**
     * In SyncClient, scheduleSync and syncNow do nothing until this has been called.
     */
    void attach(DataStore dataStore);

    /** Uploads soon. */
    void scheduleSync();

    /** Uploads at once. */
    void syncNow();

    void shutdown();

    /** Sends one upload to the given targets; the connection of the accepted upload, or null. */
    HttpURLConnection upload(List<String> entries, ConfigView config, ConfigSnapshot snapshot, Map<String, Object> attributes, Map<String, Object> properties, long sequence, List<JSONObject> pendingEvents, ExperimentConfig experiments);
}
