/*
 * send and setUserId go through AddEntryTask and SetUserIdTask, which run on the caller's thread.
 * Every other method passes straight to the wrapped sender. The shared Owner holds the status flag
 * and the queue of deferred calls. ready marks the status READY and then replays the queue through
 * the private helpers, which reach the wrapped sender directly.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Front of an EventSender for calls made before the SDK is ready: AddEntryTask and
 * SetUserIdTask run a call at once when it is ready, after the calls queued before,
 * or queue it under its name. The start puts one in front of EventStore's sender and
 * readies it once it has finished.
 */
class EntryHandler implements EventSender {
    final Owner parent;
    private final EventSender sender;

    EntryHandler(Owner parent, EventSender sender) {
        this.parent = parent;
        this.sender = sender;
    }

    // The SDK is ready: the calls queued before run now, in order; later ones at once.
    void ready() {
        // The status is set before the queue is drained.
        parent.config.status = Status.READY;
        ensureReady(this);
    }

    @Override
    public void send(RequestBuilder<?, ?> request, SendMode sendMode) {
        // The task is run on the calling thread, not dispatched.
        new AddEntryTask(this, request, sendMode).run();
    }

    @Override
    public void setUserId(String userId) {
        new SetUserIdTask(this, userId).run();
    }

    @Override
    public void flush() {
        sender.flush();
    }

    @Override
    public void resume() {
        sender.resume();
    }

    @Override
    public void pause() {
        sender.pause();
    }

    @Override
    public boolean isDisabled() {
        return sender.isDisabled();
    }

    @Override
    public void disable() {
        sender.disable();
    }

    @Override
    public void upload(List<JSONObject> data, HttpURLConnection connection) {
        sender.upload(data, connection);
    }

    // Runs the calls queued while the SDK was not ready, in order.
    static void ensureReady(EntryHandler handler) {
        // drain copies and clears under the queue's lock, so each queued call is replayed exactly
        // once.
        for (Object[] call : handler.parent.pendingCalls.drain()) {
            // The names are hidden and may be equal: a call is told apart by its arguments.
            if (call.length == 3) {
                addEntryInternal(handler, (RequestBuilder) call[1], (SendMode) call[2]);
            } else {
                setUserIdInternal(handler, (String) call[1]);
            }
        }
    }

    static void setUserIdInternal(EntryHandler handler, String userId) {
        handler.sender.setUserId(userId);
    }

    static void addEntryInternal(EntryHandler handler, RequestBuilder entry, SendMode mode) {
        handler.sender.send(entry, mode);
    }

    static final class Owner {
        final Config config = new Config();
        final PendingCalls pendingCalls = new PendingCalls();
    }

    static final class Config {
        /**
         * Volatile, so a READY set by one thread is seen by others without a lock.
         */
        private volatile Status status = Status.PENDING;

        Status getStatus() {
            return status;
        }
    }

    enum Status {
        PENDING,
        READY;

        boolean isReady() {
            return this == READY;
        }
    }

    static final class PendingCalls {
        private final List<Object[]> calls = new ArrayList<Object[]>();

        synchronized void enqueue(String name, Object... args) {
            // The name goes first and the arguments follow. For example, two arguments give an
            // array of 3.
            Object[] call = new Object[args.length + 1];
            call[0] = name;
            System.arraycopy(args, 0, call, 1, args.length);
            calls.add(call);
        }

        synchronized List<Object[]> drain() {
            List<Object[]> drained = new ArrayList<Object[]>(calls);
            calls.clear();
            return drained;
        }
    }
}
