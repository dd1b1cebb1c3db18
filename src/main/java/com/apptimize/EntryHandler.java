package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Front of an EventSender for calls made before the SDK is ready: AddEntryTask and
 * SetUserIdTask run a call at once when it is ready, after the calls queued before,
 * or queue it under its name.
 */
class EntryHandler {
    final Owner parent;
    private final EventSender sender;

    EntryHandler(Owner parent, EventSender sender) {
        this.parent = parent;
        this.sender = sender;
    }

    // Runs the calls queued while the SDK was not ready, in order.
    static void ensureReady(EntryHandler handler) {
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
        private final Status status = Status.PENDING;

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
