/*
 * For each send, the request's params are added to the attribute store, the request is built to
 * JSON and stamped with the user id. Then it is either held in memory or written straight away.
 * Held requests are also counted on owner.lock, and flush subtracts the same number once it has
 * written them. Every write takes owner.lock and goes through the pending store's edit, flush and
 * reset sequence. upload writes a batch back into the store when the server did not accept it.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * EventStore's sender: builds each request, stamps the user id and writes it to the pending store.
 * While paused it holds all but IMMEDIATE requests until resumed or flushed; once disabled it takes no more.
 */
final class DefaultSender implements EventSender {
    static final String TAG = DefaultSender.class.getSimpleName();
    // hidden JSON key of the user id
    private static final String USER_ID = "";

    private final EventStore owner;
    /**
     * Requests held while paused, in arrival order. Each one added a count to owner.lock that
     * flush later removes.
     */
    private final List<JSONObject> held = new ArrayList<JSONObject>();
    private String userId;
    private boolean paused;
    private boolean disabled;

    DefaultSender(EventStore owner) {
        this.owner = owner;
    }

    @Override
    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public void flush() {
        List<JSONObject> items;
        // Copies and clears under the lock, then writes outside it, so send and pause are not
        // blocked during the disk write. remove(n) balances the n adds made by send.
        synchronized (this) {
            items = new ArrayList<JSONObject>(held);
            held.clear();
        }
        if (!items.isEmpty()) {
            write(items);
            owner.lock.remove(items.size());
        }
    }

    @Override
    public void resume() {
        synchronized (this) {
            paused = false;
        }
        // Unpausing first and then flushing writes everything held during the pause as one batch.
        flush();
    }

    @Override
    public synchronized void pause() {
        paused = true;
    }

    @Override
    public synchronized boolean isDisabled() {
        return disabled;
    }

    @Override
    public synchronized void disable() {
        disabled = true;
    }

    /** Puts the requests of a failed upload back into the store. */
    @Override
    public void upload(List<JSONObject> data, HttpURLConnection connection) {
        int status;
        try {
            status = connection.getResponseCode();
        } catch (IOException e) {
            ApptimizeLogger.warningThrowable(TAG, "", e);
            status = -1;
        }
        // Integer division keeps the whole 2xx range: 204 / 100 = 2 is accepted, while 302 / 100 =
        // 3 and the IOException case -1 / 100 = 0 both lead to the data being written back.
        if (status / 100 != 2) {
            ApptimizeLogger.warning(TAG, "" + status);
            write(data);
        }
    }

    @Override
    public void send(RequestBuilder<?, ?> request, SendMode sendMode) {
        if (request instanceof ParamsRequestBuilder && request.getParams() != null) {
            owner.attributeStore.add(request.getParams());
        }
        JSONObject json = request.build().toJson();
        synchronized (this) {
            // Stamped under the same lock as setUserId, so each request carries one consistent id.
            // While the id is null, no key is added.
            if (userId != null) {
                json.put(USER_ID, userId);
            }
            // IMMEDIATE requests bypass the pause and are written at once.
            if (paused && sendMode != SendMode.IMMEDIATE) {
                held.add(json);
                owner.lock.add();
                return;
            }
        }
        write(Collections.singletonList(json));
    }

    private void write(List<JSONObject> items) {
        // Permits disk writes on the current thread, which may be the main thread under
        // StrictMode, and restores the previous policy afterwards even if the write throws.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // Locking owner.lock serialises all writers of the pending store. reset runs in
            // finally, so a failed flush still leaves the store ready for the next edit.
            synchronized (owner.lock) {
                PendingStore store = owner.storage.getComponent().getPendingStore();
                try {
                    store.edit().onJsonItems(items);
                    store.flush();
                } finally {
                    store.reset();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }
    }
}
