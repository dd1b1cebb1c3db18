/*
 * Debounces upload requests onto the shared scheduled executor and posts one upload body to a list
 * of endpoints. scheduleSync and syncNow both go through schedule, which keeps at most one pending
 * future and replaces it only when the new request would run sooner. attach must come before
 * scheduling has any effect, and after shutdown all scheduling is ignored. upload builds the JSON
 * body once and tries each entry in order until one answers with a 2xx status.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SyncService over HTTP: runs DataStore.uploadEvents a while after a change (at once on
 * syncNow), and posts the metrics summary, the attributes and the pending events to the upload
 * entries of the current metadata; DataStore marks what was sent when upload returns a connection.
 */
class SyncClient implements SyncService {
    static final String TAG = SyncClient.class.getSimpleName();

    /** Wait between a change and its upload, so that changes close together go in one upload. */
    private static final long SYNC_DELAY_MILLIS = 5000;

    private DataStore dataStore;
    /**
     * The one outstanding upload future; like the other fields, it is read and written only under
     * this object's monitor.
     */
    private ScheduledFuture<?> pending;
    /**
     * Set by shutdown and never cleared, so scheduling stays off for good.
     */
    private boolean stopped;

    @Override
    public synchronized void attach(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    public void scheduleSync() {
        schedule(SYNC_DELAY_MILLIS);
    }

    @Override
    public void syncNow() {
        schedule(0);
    }

    @Override
    public synchronized void shutdown() {
        stopped = true;
        if (pending != null) {
            pending.cancel(false);
        }
    }

    private synchronized void schedule(long delayMillis) {
        // Requests made before attach or after shutdown are dropped, not queued for later.
        if (stopped || dataStore == null) {
            return;
        }
        if (pending != null && !pending.isDone()) {
            // An upload already due no later than the new request covers it. For example, 2000 ms
            // left against a 5000 ms scheduleSync keeps the old future, while syncNow (0 ms)
            // cancels it and schedules a new one.
            if (pending.getDelay(TimeUnit.MILLISECONDS) <= delayMillis) {
                return;
            }
            // cancel(false) lets an upload that is already running finish.
            pending.cancel(false);
        }
        // Captures the store under the lock, so the task never reads the field later without it.
        final DataStore target = dataStore;
        pending = ExecutorHolder.executor.schedule(new Task() {
            @Override
            public void run() {
                target.uploadEvents();
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Posts one upload to the entries in turn; returns the connection of the first that
     * accepts it (2xx), else that of the last that answered with an error status, so that
     * the caller writes the events back; null if none answered.
     */
    @Override
    public HttpURLConnection upload(List<String> entries, ConfigView config, ConfigSnapshot snapshot, Map<String, Object> state, Map<String, Object> properties, long sequence, List<JSONObject> events, ExperimentConfig experiments) {
        JSONObject body = new JSONObject();
        body.put("", snapshot.toJson());
        body.put("", JsonMaps.toJson(state));
        body.put("", JsonMaps.toJson(properties));
        body.put("", sequence);
        if (experiments != null) {
            body.put("", new JSONArray(experiments.getExperimentIds()));
        }
        body.put("", new JSONArray(events));
        // Serialized once and reused for every entry; getBytes uses the platform default charset.
        byte[] bytes = body.toString().getBytes();

        HttpURLConnection refused = null;
        for (String entry : entries) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(entry).openConnection();
                connection.setDoOutput(true);
                // The byte count is known in advance, so the body streams with a fixed
                // Content-Length.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream output = connection.getOutputStream();
                try {
                    output.write(bytes);
                } finally {
                    output.close();
                }
                // Integer division keeps statuses 200 to 299 as success: for example, 204 / 100 is
                // 2 and 404 / 100 is 4.
                if (connection.getResponseCode() / 100 == 2) {
                    return connection;
                }
                ApptimizeLogger.debugQuiet(TAG, entry + ' ' + connection.getResponseCode());
                // A later error answer replaces an earlier one, so the last refusing connection is
                // returned. Entries that threw IOException leave no connection.
                refused = connection;
            } catch (IOException e) {
                ApptimizeLogger.debugQuietThrowable(TAG, entry, e);
            }
        }
        return refused;
    }
}
